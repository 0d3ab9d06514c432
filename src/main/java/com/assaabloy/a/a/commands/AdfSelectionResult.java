/*
 * Holds the algorithms, the selected ADF OID and the diversifier read from a selection response,
 * and exposes them through SelectionResult. The fields are set once in the constructor, and this
 * class only reads them afterwards.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.objects.CryptoAlgorithms;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Result of a Seos adf selection.
 */
final class AdfSelectionResult implements SelectionResult  {

  private EncryptionAlgorithm encryptionAlgorithm;
  private HashAlgorithm hashAlgorithm;
  private Oid selectedAdf;
  private Diversifier diversifier;

  /**
   * Creates the result from the received values.
   */
  AdfSelectionResult(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, Oid selectedAdf, Diversifier diversifier) {
    this.hashAlgorithm = hashAlgorithm;
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.selectedAdf = selectedAdf;
    this.diversifier = diversifier;
  }

  @Override
  public CryptoAlgorithms algorithmInfo() {
    // A new CryptoAlgorithms pair is built on every call from the two stored algorithms, which
    // callers can also read one by one.
    return new CryptoAlgorithms(encryptionAlgorithm, hashAlgorithm);
  }

  @Override
  public Diversifier diversifier() {
    return diversifier;
  }

  @Override
  public EncryptionAlgorithm encryptionAlgorithm() {
    return encryptionAlgorithm;
  }

  @Override
  public HashAlgorithm hashAlgorithm() {
    return hashAlgorithm;
  }

  @Override
  public Oid selectedAdf() {
    return selectedAdf;
  }

}
