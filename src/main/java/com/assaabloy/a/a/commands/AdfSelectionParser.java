/*
 * Turns the raw response of an ADF selection into a SelectionResult. The response is read as a tag
 * list, and its algorithm-info entry names the encryption and hash algorithms. If a cryptogram
 * entry is present, it is MAC-checked and decrypted with the privacy keyset. Otherwise the object
 * data is read as plaintext. That data must hold an ADF OID followed by a diversifier.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.seos.objects.SeosObject;
import com.assaabloy.seos.objects.SeosObjectReader;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.crypto.ChannelCrypto;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.secure.session.TagEntry;
import com.assaabloy.seos.secure.session.TagList;
import com.assaabloy.seos.secure.session.TagList.TagType;
import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.seos.SeosException;
import com.assaabloy.seos.secure.session.MacUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Arrays;

final class AdfSelectionParser {

  private static final Logger log = LoggerFactory.getLogger(AdfSelectionParser.class);

  private AdfSelectionParser() {
  }

  static SelectionResult parseSelection(PrivacyKey privacyKeyset, byte[] responseData) {
    TagList tlv = TagList.parseFromBytes(responseData); // could be encrypted...

    TagEntry encodedAlg = tlv.getDataTag(TagType.ALGORITHM_INFO);
    if (encodedAlg == null) {
      throw new SeosException("Selection failed, no algorithm info in response");
    }

    EncryptionAlgorithm encryption;
    HashAlgorithm hash;
    try {
      // Byte 0 of the algorithm-info data picks the encryption algorithm and byte 1 the hash; an
      // unknown identifier is rethrown as a SeosException.
      encryption = EncryptionAlgorithm.fromId(encodedAlg.getData()[0]);
      hash = HashAlgorithm.fromId(encodedAlg.getData()[1]);
    } catch (IllegalArgumentException ex) {
      throw new SeosException("Encryption or hash algorithm not supported: " + ex.getMessage(), ex);
    }

    byte[] objectData;
    TagEntry enc = tlv.getDataTag(TagType.CRYPTOGRAM);
    if (enc != null) { // Encrypted

      byte[] encData = enc.getData();
      int blocksize = encryption.blockSize();
      // The cryptogram starts with one cipher block of IV: with a 16-byte block size, a 48-byte
      // cryptogram gives a 16-byte IV and 32 bytes of ciphertext.
      byte[] iv = Arrays.copyOf(encData, blocksize);
      byte[] data = Arrays.copyOfRange(encData, blocksize, encData.length);

      ChannelCrypto decrypter = privacyKeyset.privacyCrypto(encryption, iv);

      // The MAC covers the whole tag list minus its MAC entry and is checked before anything is
      // decrypted; a null trimmed MAC skips the check.
      byte[] calcMac = decrypter.calculateMac(tlv.toByteArrayExcludeMac());
      calcMac = MacUtils.trimMacToSeosSize(calcMac);

      if (calcMac != null) { // only if macing enabled
        byte[] recvMac = tlv.getDataTag(TagType.MAC).getData();
        MacUtils.validateMac(calcMac, recvMac);
      }

      objectData = decrypter.decrypt(data);

    } else { // plaintext
      // Without a cryptogram, everything after the encoded length of the algorithm-info entry
      // counts as object data, so that entry is expected at the very start of the response.
      objectData = Arrays.copyOfRange(responseData, encodedAlg.length(), responseData.length);
    }

    if (objectData.length == 0) {
      throw new SeosException("Selection failed, no data in response");
    }

    try {
      SeosObjectReader sor = new SeosObjectReader(objectData);
      SeosObject adfid = sor.readObject(); // should be ADF-OID
      SeosObject ifdDiv = sor.readObject(); // should be diversifier

      log.debug("Selection results, encryption algorithm: {}, hash algorithm: {}, {}, {}", encryption, hash, adfid, ifdDiv);

      return new AdfSelectionResult(encryption, hash, (Oid) adfid, (Diversifier) ifdDiv);
    } catch (IOException e) {
      throw new SeosException("Failed to read selection response", e);
    }
  }
}
