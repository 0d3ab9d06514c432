/*
 * Client side of the soft-token provisioning exchange: each execute call takes the server's last
 * compact JOSE message and returns the next one. keyEstablishmentResponse answers the unsecured
 * first message with this side's EC public point and stores the derived session key and
 * key-encryption key in fields. Later messages are decrypted with the session key. An injectData
 * message has its wrapped SNMP keys unwrapped with the key-encryption key and passed to the
 * subclass's injectSnmp. One instance serves one exchange, and key establishment must come first.
 */
package com.assaabloy.mobilekeys.cdm;

import com.assaabloy.mobilekeys.cdm.ecdh.EcdhKeyAgreementBC;
import com.assaabloy.mobilekeys.cdm.ecdh.Nist800108DerivationFunction;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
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

public abstract class SoftTokenClientSession implements ScriptSession {
    private static final String EMPTY_SCRIPT = "";
    /**
     * The MAC key joined to the ENC key, used as the direct JWE key in both directions; it stays
     * null until key establishment, which is how handleScript decides whether to decrypt.
     */
    private SecretKeySpec sessionKey;
    /**
     * Derived key-encryption key, used only to unwrap the keys inside injectData.
     */
    private SecretKeySpec sessionKekKey;

    @Override
    public String execute(String ceScript) throws ScriptException {
        try {
            return handleScript(ceScript);
        } catch (ScriptException se) {
            throw se;
        } catch (Exception e) {
            throw new ScriptException(e);
        }
    }

    private String handleScript(String ceScript) throws ScriptException, JOSEException, ParseException {
        String payload;
        // An empty incoming script is answered with an empty string and changes no state.
        if (ceScript.isEmpty()) {
            payload = EMPTY_SCRIPT;
        } else {
            String action;

            JOSEObject jwe = JOSEObject.parse(ceScript);

            // Before key establishment the message is read unsecured; after it, every message must
            // decrypt under the session key, or a JOSEException ends the call.
            if (sessionKey != null) {
                CryptoUtil.decryptWithSharedKey(jwe, sessionKey.getEncoded(), createCustomHeaders());
            }

            JSONObject header = jwe.getHeader().toJSONObject();
            JSONObject payloadObject = jwe.getPayload().toJSONObject();
            if (null == header || null == payloadObject) {
                throw new ScriptException("Failed to parse JSON");
            } else {
                // The action is looked up in the header first and then in the payload; if neither
                // has one, the equals call below throws and execute wraps the exception.
                action = (String) header.get(SoftTokenJsonFields.JSON_FIELD_ACTION);
                if (action == null) {
                    action = (String) payloadObject.get(SoftTokenJsonFields.JSON_FIELD_ACTION);
                }
            }

            if (action.equals(SoftTokenJsonFields.KEYESTABLISHMENTRESPONSE_ACTION)) {
                payload = keyEstablishmentResponse(payloadObject);
            } else if (action.equals(SoftTokenJsonFields.INJECT_DATA_ACTION)) {
                payload = injectDataResponse(payloadObject);
            } else {
                throw new ScriptException("Illegal action: " + action);
            }
        }
        return payload;
    }

    private String keyEstablishmentResponse(JSONObject keyEstResp) throws JOSEException {
        // Reads the server's public point from the payload's key object. kty, crv, alg and kid are
        // echoed back unchanged, while x and y are replaced with this side's own point.
        JSONObject keyObject = (JSONObject) keyEstResp.get(SoftTokenJsonFields.JSON_FIELD_KEY);
        String pubX = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_PUBX);
        String pubY = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_PUBY);
        String kty = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_TYPE);
        String crv = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_CURVE);
        String kid = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_ID);
        String alg = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_ALGORITHM);

        // x and y are base64url unsigned big-endian integers, decoded to BigInteger to build the
        // peer ECPoint.
        BigInteger x = new Base64URL(pubX).decodeToBigInteger();
        BigInteger y = new Base64URL(pubY).decodeToBigInteger();

        EcdhKeyAgreementBC ecdhKeyAgreementBC = new EcdhKeyAgreementBC();
        // The point returned by init is the one sent back below as x and y; agree is called on the
        // same instance.
        ECPoint ecPoint = ecdhKeyAgreementBC.init();

        byte[] hashBytes = ecdhKeyAgreementBC.agree(new ECPoint(x, y)).getEncoded();

        // The shared secret is expanded three times with different KeyType values, giving separate
        // ENC, MAC and KEK keys from the same input.
        byte[] incomingEncKeyBytes = new Nist800108DerivationFunction().derive(hashBytes, 256,
                Nist800108DerivationFunction.KeyType.ENC);

        byte[] incomingMacKeyBytes = new Nist800108DerivationFunction().derive(hashBytes, 256,
                Nist800108DerivationFunction.KeyType.MAC);

        byte[] incomingKekKeyBytes = new Nist800108DerivationFunction().derive(hashBytes, 256,
                Nist800108DerivationFunction.KeyType.KEK);

        x = ecPoint.getAffineX();
        y = ecPoint.getAffineY();

        pubX = Base64URL.encode(x).toString();
        pubY = Base64URL.encode(y).toString();

        // The MAC key comes first, then the ENC key, because A256CBC_HS512 splits its 64-byte key
        // into an HMAC half followed by an AES half.
        sessionKey = new SecretKeySpec(ByteUtils.join(incomingMacKeyBytes, incomingEncKeyBytes), "AES");
        sessionKekKey = new SecretKeySpec(incomingKekKeyBytes, "AES");

        JSONObject curKeyTypeObject = new JSONObject();

        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_TYPE, kty);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_CURVE, crv);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_PUBX, pubX);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_PUBY, pubY);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_ALGORITHM, alg);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_ID, kid);

        String serverSessionId = (String) keyEstResp.get(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID);

        JSONObject ephResponse = new JSONObject();

        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_KEY, curKeyTypeObject);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_VERSION, SoftTokenJsonFields.COE_ACTION_SCRIPT_VERSION);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_ACTION, SoftTokenJsonFields.KEYESTABLISHMENTRESPONSE_ACTION);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID, serverSessionId);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_MESSAGEID, Integer.toString(100011));

        // The key object is also placed in the readable protected header, because the receiver
        // needs this public point to derive the session key before it can decrypt the payload.
        Map<String, Object> headers = new HashMap<>();
        headers.put(SoftTokenJsonFields.JSON_FIELD_VERSION, SoftTokenJsonFields.COE_ACTION_SCRIPT_VERSION);
        headers.put(SoftTokenJsonFields.JSON_FIELD_ACTION, SoftTokenJsonFields.KEYESTABLISHMENTRESPONSE_ACTION);
        headers.put(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID, serverSessionId);
        headers.put(SoftTokenJsonFields.JSON_FIELD_KEY, curKeyTypeObject);

        JWEObject jweObject =
                CryptoUtil.encryptWithSharedKey(ephResponse, EncryptionMethod.A256CBC_HS512, sessionKey.getEncoded(), headers);
        return jweObject.serialize();
    }

    /**
     * Called once per injectData message with the decoded engine id and user name and the
     * unwrapped keys; a ScriptException thrown here leaves execute unchanged, and no
     * acknowledgement is returned.
     */
    protected abstract void injectSnmp(byte[] engineId, byte[] username,
                                       byte[] privacyKey, byte[] authenticationKey) throws ScriptException;

    private String injectDataResponse(JSONObject injectResp) throws ScriptException, JOSEException {
        JSONObject dataObject = (JSONObject) injectResp.get(SoftTokenJsonFields.JSON_FIELD_DATA);
        JSONObject keyObject;

        // Engine Id
        Base64URL btField = new Base64URL((String) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_ENGINE_ID));
        byte[] engineId = btField.decode();

        // Username
        btField = new Base64URL((String) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_USERNAME));
        byte[] username = btField.decode();

        // Privacy Key
        keyObject = (JSONObject) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_ENC_KEY);
        btField = new Base64URL((String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_KEY_VALUE));
        byte[] encryptedPrivacyKey = btField.decode();
        // Unwrapping uses the KEK set by keyEstablishmentResponse, and the encrypted value must be
        // a multiple of 16 bytes because decryptKey uses no padding.
        byte[] privacyKey = CryptoUtil.decryptKey(sessionKekKey, encryptedPrivacyKey);

        // Authentication Key
        keyObject = (JSONObject) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_MAC_KEY);
        btField = new Base64URL((String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_KEY_VALUE));
        byte[] encryptedAuthenticationKey = btField.decode();
        byte[] authenticationKey = CryptoUtil.decryptKey(sessionKekKey, encryptedAuthenticationKey);

        injectSnmp(engineId, username, privacyKey, authenticationKey);

        Map<String, Object> headers = new HashMap<>();
        headers.put(SoftTokenJsonFields.JSON_FIELD_VERSION, SoftTokenJsonFields.COE_ACTION_SCRIPT_VERSION);
        headers.put(SoftTokenJsonFields.JSON_FIELD_ACTION, SoftTokenJsonFields.INJECT_DATA_ACTION);

        // The acknowledgement carries an empty JSON payload; only its headers say which action it
        // answers.
        JSONObject obj = new JSONObject();
        JWEObject jweObject = CryptoUtil.encryptWithSharedKey(obj, EncryptionMethod.A256CBC_HS512,
                        sessionKey.getEncoded(), headers);
        return jweObject.serialize();
    }

    /**
     * Header parameters the session-key decrypter is told to accept, on top of enc and alg, which
     * decryptWithSharedKey adds itself.
     */
    private static Set<String> createCustomHeaders() {
        Set<String> acceptedHeader = new HashSet<>();
        acceptedHeader.add(SoftTokenJsonFields.JSON_FIELD_ACTION);
        acceptedHeader.add(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID);
        acceptedHeader.add(SoftTokenJsonFields.JSON_FIELD_VERSION);
        acceptedHeader.add(SoftTokenJsonFields.JSON_FIELD_KEY_ID);
        acceptedHeader.add(SoftTokenJsonFields.JSON_FIELD_KEY);
        return acceptedHeader;
    }
}
