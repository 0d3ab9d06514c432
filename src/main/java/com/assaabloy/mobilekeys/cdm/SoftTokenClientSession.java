package com.assaabloy.mobilekeys.cdm;

import com.assaabloy.mobilekeys.cdm.ecdh.EcdhKeyAgreementBC;
import com.assaabloy.mobilekeys.cdm.ecdh.Nist800108DerivationFunction;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.c.a.c.c_2;
import com.c.a.f_2;
import com.c.a.i;
import com.c.a.j;
import com.c.a.s;

import d.a.a.d_2;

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
    private SecretKeySpec sessionKey;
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

    private String handleScript(String ceScript) throws ScriptException, i, ParseException {
        String payload;
        if (ceScript.isEmpty()) {
            payload = EMPTY_SCRIPT;
        } else {
            String action;

            j jwe = j.parse(ceScript);

            if (sessionKey != null) {
                CryptoUtil.decryptWithSharedKey(jwe, sessionKey.getEncoded(), createCustomHeaders());
            }

            d_2 header = jwe.getHeader().toJSONObject();
            d_2 payloadObject = jwe.getPayload().toJSONObject();
            if (null == header || null == payloadObject) {
                throw new ScriptException("Failed to parse JSON");
            } else {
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

    private String keyEstablishmentResponse(d_2 keyEstResp) throws i {
        d_2 keyObject = (d_2) keyEstResp.get(SoftTokenJsonFields.JSON_FIELD_KEY);
        String pubX = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_PUBX);
        String pubY = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_PUBY);
        String kty = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_TYPE);
        String crv = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_CURVE);
        String kid = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_ID);
        String alg = (String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_KEY_ALGORITHM);

        BigInteger x = new c_2(pubX).decodeToBigInteger();
        BigInteger y = new c_2(pubY).decodeToBigInteger();

        EcdhKeyAgreementBC ecdhKeyAgreementBC = new EcdhKeyAgreementBC();
        ECPoint ecPoint = ecdhKeyAgreementBC.init();

        byte[] hashBytes = ecdhKeyAgreementBC.agree(new ECPoint(x, y)).getEncoded();

        byte[] incomingEncKeyBytes = new Nist800108DerivationFunction().derive(hashBytes, 256,
                Nist800108DerivationFunction.KeyType.ENC);

        byte[] incomingMacKeyBytes = new Nist800108DerivationFunction().derive(hashBytes, 256,
                Nist800108DerivationFunction.KeyType.MAC);

        byte[] incomingKekKeyBytes = new Nist800108DerivationFunction().derive(hashBytes, 256,
                Nist800108DerivationFunction.KeyType.KEK);

        x = ecPoint.getAffineX();
        y = ecPoint.getAffineY();

        pubX = c_2.encode(x).toString();
        pubY = c_2.encode(y).toString();

        sessionKey = new SecretKeySpec(ByteUtils.join(incomingMacKeyBytes, incomingEncKeyBytes), "AES");
        sessionKekKey = new SecretKeySpec(incomingKekKeyBytes, "AES");

        d_2 curKeyTypeObject = new d_2();

        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_TYPE, kty);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_CURVE, crv);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_PUBX, pubX);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_PUBY, pubY);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_ALGORITHM, alg);
        curKeyTypeObject.put(SoftTokenJsonFields.JSON_FIELD_KEY_ID, kid);

        String serverSessionId = (String) keyEstResp.get(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID);

        d_2 ephResponse = new d_2();

        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_KEY, curKeyTypeObject);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_VERSION, SoftTokenJsonFields.COE_ACTION_SCRIPT_VERSION);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_ACTION, SoftTokenJsonFields.KEYESTABLISHMENTRESPONSE_ACTION);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID, serverSessionId);
        ephResponse.put(SoftTokenJsonFields.JSON_FIELD_MESSAGEID, Integer.toString(100011));

        Map<String, Object> headers = new HashMap<>();
        headers.put(SoftTokenJsonFields.JSON_FIELD_VERSION, SoftTokenJsonFields.COE_ACTION_SCRIPT_VERSION);
        headers.put(SoftTokenJsonFields.JSON_FIELD_ACTION, SoftTokenJsonFields.KEYESTABLISHMENTRESPONSE_ACTION);
        headers.put(SoftTokenJsonFields.JSON_FIELD_SERVER_SESSIONID, serverSessionId);
        headers.put(SoftTokenJsonFields.JSON_FIELD_KEY, curKeyTypeObject);

        s jweObject =
                CryptoUtil.encryptWithSharedKey(ephResponse, f_2.A256CBC_HS512, sessionKey.getEncoded(), headers);
        return jweObject.serialize();
    }

    protected abstract void injectSnmp(byte[] engineId, byte[] username,
                                       byte[] privacyKey, byte[] authenticationKey) throws ScriptException;

    private String injectDataResponse(d_2 injectResp) throws ScriptException, i {
        d_2 dataObject = (d_2) injectResp.get(SoftTokenJsonFields.JSON_FIELD_DATA);
        d_2 keyObject;

        // Engine Id
        c_2 btField = new c_2((String) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_ENGINE_ID));
        byte[] engineId = btField.decode();

        // Username
        btField = new c_2((String) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_USERNAME));
        byte[] username = btField.decode();

        // Privacy Key
        keyObject = (d_2) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_ENC_KEY);
        btField = new c_2((String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_KEY_VALUE));
        byte[] encryptedPrivacyKey = btField.decode();
        byte[] privacyKey = CryptoUtil.decryptKey(sessionKekKey, encryptedPrivacyKey);

        // Authentication Key
        keyObject = (d_2) dataObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_MAC_KEY);
        btField = new c_2((String) keyObject.get(SoftTokenJsonFields.JSON_FIELD_DGI_KEY_VALUE));
        byte[] encryptedAuthenticationKey = btField.decode();
        byte[] authenticationKey = CryptoUtil.decryptKey(sessionKekKey, encryptedAuthenticationKey);

        injectSnmp(engineId, username, privacyKey, authenticationKey);

        Map<String, Object> headers = new HashMap<>();
        headers.put(SoftTokenJsonFields.JSON_FIELD_VERSION, SoftTokenJsonFields.COE_ACTION_SCRIPT_VERSION);
        headers.put(SoftTokenJsonFields.JSON_FIELD_ACTION, SoftTokenJsonFields.INJECT_DATA_ACTION);

        d_2 obj = new d_2();
        s jweObject = CryptoUtil.encryptWithSharedKey(obj, f_2.A256CBC_HS512,
                        sessionKey.getEncoded(), headers);
        return jweObject.serialize();
    }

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
