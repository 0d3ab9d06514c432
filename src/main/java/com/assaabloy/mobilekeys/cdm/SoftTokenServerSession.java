package com.assaabloy.mobilekeys.cdm;

import com.assaabloy.mobilekeys.cdm.ecdh.EcdhKeyAgreementBC;
import com.assaabloy.mobilekeys.cdm.ecdh.Nist800108DerivationFunction;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.c.a.aa;
import com.c.a.ab;
import com.c.a.ac;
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

public class SoftTokenServerSession implements ScriptSession {
    public static final String ENGINE_ID = "0406112233445566";
    public static final String SERVER_SESSION_ID = "100001";
    public static final String USERNAME = "0406665544332211";

    /**
     * SNMPv3 auth key
     */
    public static final String AUTH_KEY = "05050505050505050505050505050505";

    /**
     * SNMPv3 priv key
     */
    public static final String PRIVACY_KEY = "04040404040404040404040404040404";

    private SecretKeySpec sessionKey;
    private SecretKeySpec sessionKekKey;

    private EcdhKeyAgreementBC keyAgreement;

    private d_2 createKey(String privacyKey, String description, String type, int kid) throws ScriptException {
        byte[] encodedKey = CryptoUtil.encryptKey(sessionKekKey, HexUtils.toBytes(privacyKey));

        d_2 obj = new d_2();
        obj.put("kty", "AES");
        obj.put("value", c_2.encode(encodedKey));
        obj.put("alg", "A256KW");
        obj.put("kid", Integer.toString(kid));
        obj.put("label", description);
        obj.put("use", type);

        return obj;
    }

    private String injectData() throws ScriptException, i {
        String responsePayload;
        Map<String, Object> headers = new HashMap<>();
        headers.put("version", "v1");
        headers.put("action", "injectData");


        d_2 payload = new d_2();
        d_2 dataJson = new d_2();
        dataJson.put("DGI_0013", // Engine Id
                c_2.encode(HexUtils.toBytes(ENGINE_ID)));
        dataJson.put("DGI_0035", c_2.encode(HexUtils.toBytes(USERNAME)));
        dataJson.put("DGI_0067", createKey(AUTH_KEY, "snmpMacKey", "mac", 2));
        dataJson.put("DGI_0057", createKey(PRIVACY_KEY, "snmpEncKey", "enc", 1));
        payload.put("data", dataJson);


        s jweObject = CryptoUtil.encryptWithSharedKey(payload, f_2.A256CBC_HS512,
                sessionKey.getEncoded(), headers);
        responsePayload = jweObject.serialize();
        return responsePayload;
    }

    private String keyEstablishment() {
        keyAgreement = new EcdhKeyAgreementBC();
        ECPoint ecPoint = keyAgreement.init();

        BigInteger x = ecPoint.getAffineX();
        BigInteger y = ecPoint.getAffineY();

        String pubX = c_2.encode(x).toString();
        String pubY = c_2.encode(y).toString();

        d_2 curKeyTypeObject = new d_2();
        curKeyTypeObject.put("kty", "EC");
        curKeyTypeObject.put("crv", "P-256");
        curKeyTypeObject.put("x", pubX);
        curKeyTypeObject.put("y", pubY);
        curKeyTypeObject.put("alg", "ECDH-ES");
        curKeyTypeObject.put("kid", Integer.toString(1));

        d_2 ephResponse = new d_2();

        ephResponse.put("key", curKeyTypeObject);
        ephResponse.put("version", "v1");
        ephResponse.put("action", "keyestablishment");
        ephResponse.put("serversessionid", SERVER_SESSION_ID);

        ab header = new ab();
        aa payload = new aa(ephResponse);
        ac jweObject = new ac(header, payload);

        String responsePayload = jweObject.serialize();
        return responsePayload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String execute(String ceString) throws ScriptException {

        if (ceString.isEmpty()) {
            ceString = keyEstablishment();
        } else {
            try {
                ceString = getNextPayload(ceString);
            } catch (Exception e) {
                throw new ScriptException(e);
            }
        }

        return ceString;
    }

    private String getNextPayload(final String ceString) throws ScriptException, i, ParseException {
        String futureCeString = "";

        if (keyAgreement == null) {
            throw new IllegalStateException("Not initialized");
        }

        j jweObject = j.parse(ceString);


        d_2 header;
        d_2 key;

        header = jweObject.getHeader().toJSONObject();

        String action = (String) header.get("action");

        if (action.equalsIgnoreCase("keyestablishment")) {
            key = (d_2) header.get("key");

            String x = (String) key.get("x");
            String y = (String) key.get("y");
            BigInteger xbi = new c_2(x).decodeToBigInteger();
            BigInteger ybi = new c_2(y).decodeToBigInteger();

            byte[] hashBytes = keyAgreement.agree(new ECPoint(xbi, ybi)).getEncoded();

            byte[] encKeyBytes = new Nist800108DerivationFunction().deriveSeos(hashBytes, 256,
                    Nist800108DerivationFunction.KeyType.ENC);

            byte[] macKeyBytes = new Nist800108DerivationFunction().deriveSeos(hashBytes, 256,
                    Nist800108DerivationFunction.KeyType.MAC);

            byte[] kekKeyBytes = new Nist800108DerivationFunction().deriveSeos(hashBytes, 256,
                    Nist800108DerivationFunction.KeyType.KEK);

            sessionKey = new SecretKeySpec(ByteUtils.join(macKeyBytes, encKeyBytes), "AES");
            sessionKekKey = new SecretKeySpec(kekKeyBytes, "AES");

            Set<String> customHeaders = new HashSet<>();
            customHeaders.add("action");
            customHeaders.add("serversessionid");
            customHeaders.add("version");
            customHeaders.add("kid");
            customHeaders.add("key");

            CryptoUtil.decryptWithSharedKey(jweObject, sessionKey.getEncoded(), customHeaders);
            futureCeString = injectData();
        } else if (action.equalsIgnoreCase("injectData")) {
            // Done
        } else {
            throw new IllegalStateException("Unhandled action");
        }

        return futureCeString;
    }
}
