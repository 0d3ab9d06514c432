package com.assaabloy.mobilekeys.cdm;

import com.c.a.a.l;
import com.c.a.a.m;
import com.c.a.aa;
import com.c.a.f_2;
import com.c.a.i;
import com.c.a.j;
import com.c.a.q;
import com.c.a.s;

import d.a.a.d_2;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtil {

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

    public static void decryptWithSharedKey(j jwe, byte[] sharedSecretKey, Set<String> customHeaders) throws i {

        if (jwe instanceof s) {
            l jweDecrypter = new l(sharedSecretKey);

            // Accept the given custom headers in addition to "enc" and "alg"
            if (customHeaders != null) {
                Set<String> setToAccept = new HashSet<>();
                customHeaders.add("enc");
                customHeaders.add("alg");
                setToAccept.addAll(customHeaders);
                jweDecrypter.getJWEHeaderFilter().setAcceptedParameters(setToAccept);
            }

            ((s) jwe).decrypt(jweDecrypter);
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

    public static s encryptWithSharedKey(d_2 data, f_2 enc, byte[] sharedSecretKey,
                                         Map<String, Object> customHeaders) throws i {
        q header = new q(com.c.a.l.DIR, enc);
        header.setCustomParameters(customHeaders);

        s jweObject = new s(header,
                new aa(data));

        m dirEncrypter = new m(sharedSecretKey);

        jweObject.encrypt(dirEncrypter);

        return jweObject;
    }
}
