/*
 * Runs the soft-token provisioning exchange between a server session and a client session in
 * memory: each execute takes the peer's last message and returns the next. The exchange starts
 * from the server with an empty string and ends when the server returns an empty string. The
 * client subclass captures the SNMP engine id, user name, privacy key and authentication key it is
 * told to inject. The test compares these with the server's hex values and checks that a second
 * server session provides different keys. A changed character in one dot-separated part of the
 * client-bound message must make the client throw ScriptException.
 */
package com.assaabloy.mobilekeys.cdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.junit.Test;

import java.util.Arrays;

public class SoftTokenSessionTest {

    @Test
    public void clientAndServerAgreeOnKeysAndTheServerInjectsItsSnmpUser() throws ScriptException {
        SoftTokenServerSession server = new SoftTokenServerSession();
        byte[][] injected = provision(server);

        assertArrayEquals(HexUtils.toBytes(SoftTokenServerSession.ENGINE_ID), injected[0]);
        assertArrayEquals(HexUtils.toBytes(SoftTokenServerSession.USERNAME), injected[1]);
        assertArrayEquals(HexUtils.toBytes(server.privacyKey), injected[2]);
        assertArrayEquals(HexUtils.toBytes(server.authKey), injected[3]);

        // the next session provisions other SNMP keys
        byte[][] next = provision(new SoftTokenServerSession());
        assertFalse(Arrays.equals(injected[2], next[2]));
        assertFalse(Arrays.equals(injected[3], next[3]));
    }

    private static byte[][] provision(SoftTokenServerSession server) throws ScriptException {
        // The four slots are filled in injectSnmp's argument order: engine id, user name, privacy
        // key, authentication key.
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

        // Three steps: the server opens, the client answers, and the server's reply carries the
        // data to inject.
        String injectData = server.execute(client.execute(server.execute("")));
        // The client's handling of the inject data is what calls injectSnmp. The server's answer
        // to it must be empty, which ends the exchange.
        assertEquals("", server.execute(client.execute(injectData)));
        return injected;
    }

    @Test(expected = ScriptException.class)
    public void aTamperedMessageIsRefused() throws ScriptException {
        SoftTokenClientSession client = new SoftTokenClientSession() {
            @Override
            protected void injectSnmp(byte[] engineId, byte[] username, byte[] privacyKey, byte[] authenticationKey) {
            }
        };
        SoftTokenServerSession server = new SoftTokenServerSession();
        // Stops after the server's second message, before the client has injected anything.
        String injectData = server.execute(client.execute(server.execute("")));
        // flip a character of the ciphertext part
        String[] parts = injectData.split("\\.");
        char c = parts[3].charAt(0);
        // Always changes the character: an A becomes B and anything else becomes A.
        parts[3] = (c == 'A' ? 'B' : 'A') + parts[3].substring(1);
        // The test passes only if this call throws ScriptException.
        client.execute(String.join(".", parts));
    }
}
