/*
 * Runs the soft-token handshake by passing each side's output string to the other side as input.
 * The server starts from an empty string, the client answers, and the server returns inject data.
 * The client's reply to that makes the server return an empty string. A client subclass captures
 * what injectSnmp receives.
 */
package com.assaabloy.mobilekeys.cdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.Test;

public class SoftTokenSessionTest {

    @Test
    public void clientAndServerAgreeOnKeysAndTheServerInjectsItsSnmpUser() throws ScriptException {
        // Holds the four injectSnmp arguments in call order, so that each assert compares one of
        // them to the server's matching constant.
        final byte[][] injected = new byte[4][];
        SoftTokenClientSession client = new SoftTokenClientSession() {
            @Override
            protected void injectSnmp(byte[] engineId, byte[] username, byte[] privacyKey, byte[] authenticationKey) {
                injected[0] = engineId;
                injected[1] = username;
                injected[2] = privacyKey;
                injected[3] = authenticationKey;
            }
        };
        SoftTokenServerSession server = new SoftTokenServerSession();

        String injectData = server.execute(client.execute(server.execute("")));
        String done = server.execute(client.execute(injectData));

        assertArrayEquals(HexUtils.toBytes(SoftTokenServerSession.ENGINE_ID), injected[0]);
        assertArrayEquals(HexUtils.toBytes(SoftTokenServerSession.USERNAME), injected[1]);
        assertArrayEquals(HexUtils.toBytes(SoftTokenServerSession.PRIVACY_KEY), injected[2]);
        assertArrayEquals(HexUtils.toBytes(SoftTokenServerSession.AUTH_KEY), injected[3]);
        assertEquals("", done);
    }

    @Test(expected = ScriptException.class)
    public void aTamperedMessageIsRefused() throws ScriptException {
        SoftTokenClientSession client = new SoftTokenClientSession() {
            @Override
            protected void injectSnmp(byte[] engineId, byte[] username, byte[] privacyKey, byte[] authenticationKey) {
            }
        };
        SoftTokenServerSession server = new SoftTokenServerSession();
        String injectData = server.execute(client.execute(server.execute("")));
        // flip a character of the ciphertext part
        String[] parts = injectData.split("\\.");
        char c = parts[3].charAt(0);
        // Swapping to B when the first character is A, and to A otherwise, always changes the
        // string.
        parts[3] = (c == 'A' ? 'B' : 'A') + parts[3].substring(1);
        // Only this client step, fed the altered inject data, is expected to throw
        // ScriptException.
        client.execute(String.join(".", parts));
    }
}
