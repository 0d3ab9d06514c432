/*
 * Immutable pair of a readback session ID and an ordered list of APDUs as strings; the list is
 * stored as passed, not copied.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.List;

/**
 * The APDUs of one readback round: the server's commands in a reply, the card's responses in a
 * request.
 */
class Apdus {

    private final String sessionId;
    private final List<String> readbackApdus;

    Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    String getSessionId() {
        return sessionId;
    }

    List<String> getReadbackApdus() {
        return readbackApdus;
    }
}
