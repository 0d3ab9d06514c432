/*
 * Runs the mutual authentication step with an authentication key and the card's challenge R.ICC.
 * createCommand generates fresh R.IFD and session randoms, encrypts them together with R.ICC, and
 * appends a MAC inside an authentication template. parseResponse checks the card's MAC and
 * cryptogram, then builds a SecureSession from the randoms and the card's diversification data.
 * parseResponse reads back the randoms that createCommand stores, so createCommand must run first
 * and the response must answer the latest command. Both steps use one ChannelCrypto, built once in
 * the constructor from the key and the selection result.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.seos.secure.session.AuthenticationData;
import com.assaabloy.seos.secure.session.CryptoFactory;
import com.assaabloy.seos.secure.session.MacUtils;
import com.assaabloy.seos.secure.session.SecureSession;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Mutual authentication command.
 */
class MutualAuthenticationCommand implements SeosCommand<SecureSession> {

    // Mutual authentication flow parameters
    private byte[] ifdRandom; // R.IFD
    /**
     * Copied in the constructor, so later changes to the caller's array do not alter the R.ICC
     * expected in the reply.
     */
    private final byte[] iccRandom; // R.ICC
    /**
     * Set anew by each createCommand call and passed into the session derivation in parseResponse.
     */
    private byte[] sessionRandom;
    private final AuthenticationKey authKey;
    private SelectionResult selection;

    // Fixed values used instead of random ones when fixedRandom is set
    private boolean fixedRandom;
    /**
     * When fixedRandom is true, generateSessionRandom returns a copy of this array, so the session
     * random is the same on every run.
     */
    private static final byte[] FIXED_RANDOM_ICC = HexUtils.toBytes("81828384858687888990919293949596");
    /**
     * When fixedRandom is true, generateIfdRandom copies this array instead of drawing 8 random
     * bytes.
     */
    private static final byte[] FIXED_RANDOM_IFD = HexUtils.toBytes("8181818181818181");

    /**
     * Shared by both steps: the same crypto encrypts and MACs the outgoing cryptogram, then checks
     * and decrypts the card's reply.
     */
    private ChannelCrypto cryptogramCrypto;

    /**
     * @param authKey Authentication key
     * @param randomIcc Random ICC
     * @param selection Selection result
     * @param fixedRandom true for using fixed IFD and session randoms, false for random
     */
    MutualAuthenticationCommand(AuthenticationKey authKey, byte[] randomIcc, SelectionResult selection, boolean fixedRandom) {
        if (authKey == null) {
            throw new SeosException("Mutual authentication requires an authentication key");
        }
        if (randomIcc == null || randomIcc.length == 0) {
            throw new SeosException("Random ICC must be initialized");
        }
        if (selection == null) {
            throw new SeosException("Mutual authentication requires a selectionResult");
        }

        this.iccRandom = Arrays.copyOf(randomIcc, randomIcc.length);
        this.authKey = authKey;
        this.selection = selection;
        this.fixedRandom = fixedRandom;
        // The array passed to authenticationCrypto as its shared secret is sized to the block size
        // of the selected encryption algorithm.
        byte[] crypogramNonce = new byte[selection.encryptionAlgorithm().blockSize()];
        this.cryptogramCrypto = authKey.authenticationCrypto(selection, crypogramNonce);
    }

    private void validateCryptogram(byte[] readWhat, byte[] compareWhat, String dataObjectFieldCaption) {
        if (!Arrays.equals(readWhat, compareWhat)) {
            throw new SeosException("Cryptogram data validation failed: " + dataObjectFieldCaption);
        }
    }

    /**
     * Returns a copy of the fixed array, so a caller cannot modify the constant; otherwise it
     * returns 8 bytes from a new SecureRandom.
     */
    private byte[] generateIfdRandom(boolean fixedRandom) {
        byte[] randomBytes;
        if (fixedRandom) {
            randomBytes = ArrayUtils.copy(FIXED_RANDOM_IFD);
        } else {
            randomBytes = new byte[8];
            SecureRandom random = new SecureRandom();
            random.nextBytes(randomBytes);
        }
        return randomBytes;
    }

    /**
     * Returns a copy of the fixed array, or otherwise 16 bytes from a new SecureRandom; the result
     * becomes the session random.
     */
    private byte[] generateSessionRandom(boolean fixedRandom) {
        byte[] randomBytes;
        if (fixedRandom) {
            randomBytes = ArrayUtils.copy(FIXED_RANDOM_ICC);
        } else {
            randomBytes = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(randomBytes);
        }
        return randomBytes;
    }

    /**
     * Builds the mutual authentication command. The cryptogram R.IFD | R.ICC | session random is encrypted,
     * followed by its MAC and wrapped in an authentication template.
     *
     * @return mutual authentication command
     */
    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {

        sessionRandom = generateSessionRandom(fixedRandom); // Assigning the value for later use (session key derivation)
        ifdRandom = generateIfdRandom(fixedRandom);  // Assigning the value for later use
        // The plaintext is R.IFD, then R.ICC, then the session random, concatenated. With an
        // 8-byte R.IFD and a 16-byte session random, that is 24 bytes plus the length of R.ICC.
        byte[] cryptogramData = new TlvWriter()
                .write(ifdRandom)
                .write(iccRandom)
                .write(sessionRandom)
                .toByteArray();

        byte[] encryptedCryptogram = cryptogramCrypto.encrypt(cryptogramData);
        // The MAC is computed over the ciphertext, not the plaintext, and parseResponse checks the
        // card's reply the same way.
        byte[] cryptogramHmac = MacUtils.trimMacToSeosSize(cryptogramCrypto.calculateMac(encryptedCryptogram));
        byte[] dynamicAuthenticationObjectData = new TlvWriter()
                .write(encryptedCryptogram)
                .write(cryptogramHmac)
                .toByteArray();
        // Tagged 82 so that the data is sent as a mutual authentication response; toByteArray
        // prefixes 7C, the content length plus 2, 82, and the content length.
        AuthenticationTemplate authenticationTemplate = new AuthenticationTemplate(AuthenticationTemplate.RESPONSE_TAG, dynamicAuthenticationObjectData);
        byte[] data = authenticationTemplate.toByteArray();
        ApduCommand apdu = ApduCommandFactory.mutualAuthenticationCommand(authKey.keyReference(), data);
        return apdu;
    }

    @Override
    public SecureSession parseResponse(byte[] response) {
        AuthenticationTemplate dynamicAuthenticationTemplate = AuthenticationTemplate.parse(response);
        // Rejects a template whose inner tag is not 82, such as the 81 of a challenge.
        if (dynamicAuthenticationTemplate.dataObjectType() != AuthenticationTemplate.RESPONSE_TAG) {
            throw new SeosException("Invalid response, expected response tag in the auth template (7cLL82...)");
        }

        byte[] dynamicAuthenticationData = dynamicAuthenticationTemplate.getContent();

        // Validate the MAC of the cryptogram (last 8 bytes)
        byte[] encryptedCryptogram = Arrays.copyOf(dynamicAuthenticationData, dynamicAuthenticationData.length - 8);
        // The MAC over the ciphertext, trimmed as in createCommand, is compared with the trailing
        // 8 bytes, and this check runs before anything is decrypted.
        byte[] expectedCryptogramHmac = MacUtils.trimMacToSeosSize(cryptogramCrypto.calculateMac(encryptedCryptogram));
        byte[] cryptogramHmac = Arrays.copyOfRange(dynamicAuthenticationData, dynamicAuthenticationData.length - 8, dynamicAuthenticationData.length);
        MacUtils.validateMac(expectedCryptogramHmac, cryptogramHmac);

        // Only the ciphertext, without the trailing 8-byte MAC, is decrypted.
        byte[] cryptogram = cryptogramCrypto.decrypt(Arrays.copyOf(dynamicAuthenticationData, dynamicAuthenticationData.length - 8));
        // Validate R.ICC and R.IFD
        validateCryptogram(Arrays.copyOfRange(cryptogram, 0, 8), iccRandom, "R.ICC");
        // The card's cryptogram holds R.ICC in bytes 0 to 7 and R.IFD in bytes 8 to 15, the
        // reverse of the order sent. If createCommand has not run, ifdRandom is null,
        // Arrays.equals returns false and this check throws.
        validateCryptogram(Arrays.copyOfRange(cryptogram, 8, 16), ifdRandom, "R.IFD");
        // Every byte from offset 16 on is taken as the card's diversification data; for a 32-byte
        // cryptogram that is bytes 16 to 31.
        byte[] diversificationData = Arrays.copyOfRange(cryptogram, 16, cryptogram.length);

        // The session is built from whether the key reference is global, the selected algorithms,
        // and the four values: R.IFD, R.ICC, the session random and the card's diversification
        // data.
        SecureSession session = CryptoFactory.sessionCrypto(
                authKey.isGlobalKeyReference(),
                selection.encryptionAlgorithm(),
                selection.hashAlgorithm(),
                new AuthenticationData(ifdRandom, iccRandom, sessionRandom, diversificationData));

        return session;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return "Mutual Authentication {authenticationKeyset=" + HexUtils.toHex(authKey.keyReference()) + '}';
    }
}
