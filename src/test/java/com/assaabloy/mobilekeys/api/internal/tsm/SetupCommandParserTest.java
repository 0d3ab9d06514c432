/*
 * Feeds JSON setup commands to SetupCommandParser.parse, which picks the result class from the
 * commandType field; callers cast to the class that the type maps to.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import static org.junit.Assert.assertEquals;

import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;

import java.util.Arrays;

import org.junit.Test;

public class SetupCommandParserTest {

    @Test
    public void commandIsReadIntoTheClassOfItsType() {
        // POLL maps to PollForMoreData; the numeric interval is read as a long, and commandId
        // stays a string.
        PollForMoreData poll = (PollForMoreData) new SetupCommandParser()
                .parse("{\"commandType\":\"POLL\",\"commandId\":\"7\",\"pollIntervalMillis\":500}");
        assertEquals(SetupCommandType.POLL, poll.getCommandType());
        assertEquals("7", poll.getCommandId());
        assertEquals(500L, poll.getPollIntervalMillis());
        Personalize personalize = (Personalize) new SetupCommandParser()
                .parse("{\"commandType\":\"PERSONALIZE\",\"commandId\":\"8\",\"snmpApdus\":[\"00A4\",\"80CA\"]}");
        assertEquals(Arrays.asList("00A4", "80CA"), personalize.getSnmpApdus());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownCommandTypeIsRejected() {
        // An unknown commandType ends parsing with IllegalArgumentException.
        new SetupCommandParser().parse("{\"commandType\":\"REBOOT\",\"commandId\":\"9\"}");
    }
}
