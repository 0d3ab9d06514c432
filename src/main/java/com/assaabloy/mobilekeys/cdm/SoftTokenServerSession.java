/*
 * Runs the server side of a two-step key exchange and then delivers SNMP credentials over the
 * secure channel it sets up. An empty input to execute starts the exchange by creating an ECDH key
 * pair and returning its public point in an unsecured JOSE object. The next input must carry the
 * peer's public point under the keyestablishment action. From the shared secret the code derives a
 * combined session key and a key-encryption key, and it replies with an encrypted JWE holding the
 * engine id, user name and both SNMP keys, wrapped under the key-encryption key. A later
 * injectData message ends the exchange with an empty reply.
 */
package com.assaabloy.mobilekeys.cdm;

import app.secure.CryptoUtils;

import com.assaabloy.mobilekeys.cdm.ecdh.EcdhKeyAgreementBC;
import com.assaabloy.mobilekeys.cdm.ecdh.Nist800108DerivationFunction;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainHeader;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEObject;

import net.minidev.json.JSONObject;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

public class SoftTokenServerSession implements ScriptSession {
    /**
     * Default engine id and user name are hex strings that injectData decodes to bytes;
     * SERVER_SESSION_ID is sent in the first reply.
     */
    public static final String ENGINE_ID = "0406112233445566";
    public static final String SERVER_SESSION_ID = "100001";
    public static final String USERNAME = "0406665544332211";

    /**
     * SNMPv3 auth key, random for each session
     */
    final String authKey = HexUtils.toHex(CryptoUtils.randomBytes(16));

    /**
     * SNMPv3 priv key, random for each session
     */
    final String privacyKey = HexUtils.toHex(CryptoUtils.randomBytes(16));

    /**
     * Holds the MAC key followed by the ENC key and stays null until a keyestablishment message is
     * handled; it decrypts that message and encrypts the injectData reply.
     */
    private SecretKeySpec sessionKey;
    /**
     * Wraps the SNMP keys in createKey; only the keyestablishment branch sets it, and that branch
     * is the only caller of injectData.
     */
    private SecretKeySpec sessionKekKey;

    /**
     * Non-null only after execute has received an empty string; getNextPayload refuses to run
     * without it.
     */
    private EcdhKeyAgreementBC keyAgreement;

    private final String engineId;
    private final String username;

    /**
     * Injects the test values ENGINE_ID and USERNAME.
     */
    public SoftTokenServerSession() {
        this(ENGINE_ID, USERNAME);
    }

    /**
     * Injects the given SNMP engine id and user name (hex).
     */
    public SoftTokenServerSession(String engineId, String username) {
        this.engineId = engineId;
        this.username = username;
    }

    /**
     * Wraps the hex key under sessionKekKey and returns it as a JSON key entry whose kid and use
     * let the receiver tell the MAC and encryption keys apart.
     */
    private JSONObject createKey(String privacyKey, String description, String type, int kid) throws ScriptException {
        byte[] encodedKey = CryptoUtil.encryptKey(sessionKekKey, HexUtils.toBytes(privacyKey));

        JSONObject obj = new JSONObject();
        obj.put("kty", "AES");
        obj.put("value", Base64URL.encode(encodedKey));
        obj.put("alg", "A256KW");
        obj.put("kid", Integer.toString(kid));
        obj.put("label", description);
        obj.put("use", type);

        return obj;
    }

    /**
     * Builds the credential payload and encrypts it with the full session key, sending the version
     * and action values as extra JWE headers.
     */
    private String injectData() throws ScriptException, JOSEException {
        String responsePayload;
        Map<String, Object> headers = new HashMap<>();
        headers.put("version", "v1");
        headers.put("action", "injectData");


        JSONObject payload = new JSONObject();
        JSONObject dataJson = new JSONObject();
        dataJson.put("DGI_0013", // Engine Id
                Base64URL.encode(HexUtils.toBytes(engineId)));
        dataJson.put("DGI_0035", Base64URL.encode(HexUtils.toBytes(username)));
        // The auth key goes out as kid 2 for MAC use, and the privacy key as kid 1 for encryption.
        dataJson.put("DGI_0067", createKey(authKey, "snmpMacKey", "mac", 2));
        dataJson.put("DGI_0057", createKey(privacyKey, "snmpEncKey", "enc", 1));
        payload.put("data", dataJson);


        // A256CBC-HS512 takes a 512-bit key whose first half is the MAC key and whose second half
        // is the encryption key, which is the order in which sessionKey was joined.
        JWEObject jweObject = CryptoUtil.encryptWithSharedKey(payload, EncryptionMethod.A256CBC_HS512,
                sessionKey.getEncoded(), headers);
        responsePayload = jweObject.serialize();
        return responsePayload;
    }

    /**
     * Each call replaces keyAgreement, so the private half of any earlier key pair is lost and
     * only the latest public point can complete the exchange.
     */
    private String keyEstablishment() {
        keyAgreement = new EcdhKeyAgreementBC();
        ECPoint ecPoint = keyAgreement.init();

        BigInteger x = ecPoint.getAffineX();
        BigInteger y = ecPoint.getAffineY();

        // The coordinates are sent as base64url of their BigInteger values, the same form
        // getNextPayload decodes from the peer.
        String pubX = Base64URL.encode(x).toString();
        String pubY = Base64URL.encode(y).toString();

        JSONObject curKeyTypeObject = new JSONObject();
        curKeyTypeObject.put("kty", "EC");
        curKeyTypeObject.put("crv", "P-256");
        curKeyTypeObject.put("x", pubX);
        curKeyTypeObject.put("y", pubY);
        curKeyTypeObject.put("alg", "ECDH-ES");
        curKeyTypeObject.put("kid", Integer.toString(1));

        JSONObject ephResponse = new JSONObject();

        ephResponse.put("key", curKeyTypeObject);
        ephResponse.put("version", "v1");
        ephResponse.put("action", "keyestablishment");
        ephResponse.put("serversessionid", SERVER_SESSION_ID);

        // The reply is an unsecured JOSE object because no shared key exists yet.
        PlainHeader header = new PlainHeader();
        Payload payload = new Payload(ephResponse);
        PlainObject jweObject = new PlainObject(header, payload);

        String responsePayload = jweObject.serialize();
        return responsePayload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String execute(String ceString) throws ScriptException {

        // An empty string is the start signal, and any other input is treated as the peer's next
        // message.
        if (ceString.isEmpty()) {
            ceString = keyEstablishment();
        } else {
            try {
                ceString = getNextPayload(ceString);
            } catch (Exception e) {
                // Any failure in getNextPayload, including the IllegalStateException for a missing
                // key pair or an unknown action, reaches the caller wrapped in a ScriptException.
                throw new ScriptException(e);
            }
        }

        return ceString;
    }

    /**
     * Reads the action header of the peer's JOSE message and returns the next message to send, or
     * an empty string once the exchange is finished.
     */
    private String getNextPayload(final String ceString) throws ScriptException, JOSEException, ParseException {
        String futureCeString = "";

        if (keyAgreement == null) {
            throw new IllegalStateException("Not initialized");
        }

        JOSEObject jweObject = JOSEObject.parse(ceString);


        JSONObject header;
        JSONObject key;

        header = jweObject.getHeader().toJSONObject();

        // If the header has no action, the comparison below throws a NullPointerException, which
        // execute wraps.
        String action = (String) header.get("action");

        if (action.equalsIgnoreCase("keyestablishment")) {
            key = (JSONObject) header.get("key");

            String x = (String) key.get("x");
            String y = (String) key.get("y");
            BigInteger xbi = new Base64URL(x).decodeToBigInteger();
            BigInteger ybi = new Base64URL(y).decodeToBigInteger();

            // The encoded shared secret feeds all three derivations, which differ only in their
            // key type.
            byte[] hashBytes = keyAgreement.agree(new ECPoint(xbi, ybi)).getEncoded();

            byte[] encKeyBytes = new Nist800108DerivationFunction().deriveSeos(hashBytes, 256,
                    Nist800108DerivationFunction.KeyType.ENC);

            byte[] macKeyBytes = new Nist800108DerivationFunction().deriveSeos(hashBytes, 256,
                    Nist800108DerivationFunction.KeyType.MAC);

            byte[] kekKeyBytes = new Nist800108DerivationFunction().deriveSeos(hashBytes, 256,
                    Nist800108DerivationFunction.KeyType.KEK);

            // MAC comes first and ENC second, matching the key layout that A256CBC-HS512 expects
            // in injectData.
            sessionKey = new SecretKeySpec(ByteUtils.join(macKeyBytes, encKeyBytes), "AES");
            sessionKekKey = new SecretKeySpec(kekKeyBytes, "AES");

            Set<String> customHeaders = new HashSet<>();
            customHeaders.add("action");
            customHeaders.add("serversessionid");
            customHeaders.add("version");
            customHeaders.add("kid");
            customHeaders.add("key");

            // Decrypts the peer's message with the new session key, passing the header names that
            // this protocol adds.
            CryptoUtil.decryptWithSharedKey(jweObject, sessionKey.getEncoded(), customHeaders);
            // injectData is called only after both keys are set, because createKey and the
            // encryption step both need them.
            futureCeString = injectData();
        } else if (action.equalsIgnoreCase("injectData")) {
            // Done
        } else {
            throw new IllegalStateException("Unhandled action");
        }

        // Stays empty for the injectData action, telling the caller that no further message
        // follows.
        return futureCeString;
    }
}
