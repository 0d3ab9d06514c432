/*
 * Static AES and JWE helpers used by the soft-token sessions. encryptKey and decryptKey are
 * inverse AES/CBC transforms with a zero IV and no padding, applied with the key-encryption key to
 * single keys inside a payload. encryptWithSharedKey and decryptWithSharedKey build and open
 * direct-key JWEs, so both sides must hold the same key bytes.
 */
package com.assaabloy.mobilekeys.cdm;

import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;

import net.minidev.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtil {

    /**
     * With NoPadding the input length must be a multiple of 16, so a 16-byte key gives 16 bytes
     * back; any other length makes doFinal throw, and that is wrapped in ScriptException.
     */
    public static byte[] decryptKey(SecretKey wrappingKey, byte[] keyMaterial) throws ScriptException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec v = new IvParameterSpec(new byte[16]);

            cipher.init(Cipher.DECRYPT_MODE, wrappingKey, v);
            byte[] unwrappedKey = cipher.doFinal(keyMaterial);
            return unwrappedKey;
        } catch (Exception e) {
            throw new ScriptException(e);
        }
    }

    /**
     * Decrypts the object in place; anything that is not a JWEObject, such as an unsecured
     * PlainObject, is rejected with JOSEException.
     */
    public static void decryptWithSharedKey(JOSEObject jwe, byte[] sharedSecretKey, Set<String> customHeaders) throws JOSEException {

        if (jwe instanceof JWEObject) {
            DirectDecrypter jweDecrypter = new DirectDecrypter(sharedSecretKey);

            // Accept the given custom headers in addition to "enc" and "alg"
            if (customHeaders != null) {
                Set<String> setToAccept = new HashSet<>();
                // enc and alg are added to the caller's own set before it is copied, so that set
                // must be mutable and keeps both entries afterwards.
                customHeaders.add("enc");
                customHeaders.add("alg");
                setToAccept.addAll(customHeaders);
                jweDecrypter.getJWEHeaderFilter().setAcceptedParameters(setToAccept);
            }

            ((JWEObject) jwe).decrypt(jweDecrypter);
        } else {
            throw new JOSEException("Expected an encrypted JWE object");
        }
    }

    /**
     * Encrypts a plaintext key blob with the given AES key (CBC, zero IV, no padding).
     */
    public static byte[] encryptKey(SecretKey wrappingKey, byte[] keyMaterial) throws ScriptException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec v = new IvParameterSpec(new byte[16]);

            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey, v);
            byte[] wrappedKey = cipher.doFinal(keyMaterial);
            return wrappedKey;
        } catch (Exception e) {
            throw new ScriptException(e);
        }
    }

    public static JWEObject encryptWithSharedKey(JSONObject data, EncryptionMethod enc, byte[] sharedSecretKey,
                                         Map<String, Object> customHeaders) throws JOSEException {
        // Direct encryption makes the shared key the content key itself, so A256CBC_HS512 needs 64
        // bytes; the custom headers stay readable in the protected header.
        JWEHeader header = new JWEHeader(JWEAlgorithm.DIR, enc);
        header.setCustomParameters(customHeaders);

        JWEObject jweObject = new JWEObject(header,
                new Payload(data));

        DirectEncrypter dirEncrypter = new DirectEncrypter(sharedSecretKey);

        jweObject.encrypt(dirEncrypter);

        return jweObject;
    }
}
