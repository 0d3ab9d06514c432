/*
 * Exposes the OID, diversifier and encryption and hash algorithms that KeyDiversifier and
 * PinKeyDeriver read to build their inputs.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;

/**
 * Result of selecting an ADF.
 */
public interface SelectionResult {

	Diversifier diversifier();

	Oid selectedAdf();

	EncryptionAlgorithm encryptionAlgorithm();

	HashAlgorithm hashAlgorithm();
        
        CryptoAlgorithms algorithmInfo();

}
