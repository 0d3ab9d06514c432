/*
 * Adds the wait before asking again, in milliseconds; it is zero when never set.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Setup command that asks the endpoint to wait and ask again.
 */
public class PollForMoreData extends SetupCommand {

    private long pollIntervalMillis;

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
