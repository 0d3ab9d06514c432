/*
 * Holds a keyset's authentication key flags plus 16-byte encryption and MAC keys, which are copied
 * on entry. Encoding needs the encryption algorithm, which only arrives through writtenTo when the
 * keyset is written in an application management request. The nested parser rebuilds a keyset from
 * its tag and raw key data.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.SeosException;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.util.bytes.Validator;

import java.util.Arrays;

public final class Keyset extends KeyRecord<AuthenticationKey> implements ContextWritable {

   private final byte[] encryptionKey;
   private final byte[] macKey;
   private EncryptionAlgorithm encryptionAlgorithm;

   public Keyset(KeysetId keysetId, AuthenticationKey authenticationKey, byte[] encryptionKey, byte[] macKey) {
      super(keysetId, authenticationKey);
      Validator.length(encryptionKey, 16, "encryptionKey");
      this.encryptionKey = ArrayUtils.copy(encryptionKey);
      Validator.length(macKey, 16, "macKey");
      this.macKey = ArrayUtils.copy(macKey);
   }

   @Override
   protected byte[] encodeKeyData() {
      // Until writtenTo has supplied an algorithm, encoding fails with SeosException.
      if (this.encryptionAlgorithm == null) {
         throw new SeosException("Keyset has not been added to an ADF, encryption algorithm is null");
      }
      // The output is the encryption key, then the MAC key, then a zero block of the algorithm's
      // block size; for a 16-byte block that is 16 + 16 + 16 = 48 bytes.
      return new TlvWriter().write(this.encryptionKey)
         .write(this.macKey)
         .write(new byte[encryptionAlgorithm.blockSize()])
         .toByteArray();
   }

   @Override
   public void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int offset) {
      this.encryptionAlgorithm = encryptionAlgorithm;
   }

   static class KeysetParser implements TlvParser<Keyset> {

      @Override
      public boolean canParse(SeosTag tag, byte[] data) {
         return KeysetId.isKeysetTag(tag) && KeyFlags.keyType(data) == KeyFlags.KeyType.AUTHENTICATION_KEY;
      }

      @Override
      public Keyset parse(SeosTag tag, byte[] data) {
         KeysetId keysetId = KeysetId.fromTag(tag);
         AuthenticationKey flags = AuthenticationKey.parse(data);
         // Key bytes start after the flag bytes. The algorithm is inferred from them and fixes how
         // many bytes each key takes, and the constructor's 16-byte checks reject any other key
         // size.
         byte[] key = Arrays.copyOfRange(data, flags.getFlagSize(), data.length);
         EncryptionAlgorithm algo = EncryptionAlgorithm.fromKeyData(key);
         byte[] encKey = Arrays.copyOfRange(key, 0, algo.keySize());
         byte[] macKey = Arrays.copyOfRange(key, algo.keySize(), 2 * algo.keySize());
         return new Keyset(keysetId, flags, encKey, macKey);
      }
   }
}
