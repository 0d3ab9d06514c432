/*
 * Requests a challenge from the card for one authentication key. createCommand sends an empty
 * authentication template tagged as a challenge under the key's reference. parseResponse unwraps
 * the returned template and yields its content as the challenge bytes. Secure messaging is marked
 * unsupported.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Get Challenge command.
 */
class GetChallengeCommand implements SeosCommand<byte[]> {
    private final AuthenticationKey authKey;

    GetChallengeCommand(AuthenticationKey authKey) {
        this.authKey = authKey;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // With no content the template encodes as 7C 02 81 00: toByteArray writes the outer tag,
        // the content length plus 2, the challenge tag, and a content length of 0.
        AuthenticationTemplate authTemplate = new AuthenticationTemplate(AuthenticationTemplate.CHALLENGE_TAG);
        ApduCommand apdu = ApduCommandFactory.getChallengeCommand(authKey.keyReference(), authTemplate.toByteArray());
        return apdu;
    }

    @Override
    public byte[] parseResponse(byte[] response) {
        AuthenticationTemplate authenticationTemplate = AuthenticationTemplate.parse(response);
        // parse has already checked the outer 7C tag and taken the inner tag from byte 2; this
        // rejects any inner tag other than 81, such as the 82 of a mutual authentication response.
        if (authenticationTemplate.dataObjectType() != AuthenticationTemplate.CHALLENGE_TAG) {
            throw new SeosException("Invalid response, expected challenge tag in the auth template (7cLL81...)");
        }
        return authenticationTemplate.getContent();
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Get Challenge {authenticationKeyset=" + HexUtils.toHex(authKey.keyReference()) + '}';
    }
}
