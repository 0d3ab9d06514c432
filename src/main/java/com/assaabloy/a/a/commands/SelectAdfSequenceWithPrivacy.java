package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects one or more adfs in the order given under one privacy keyset. The same keyset parses the
 * response.
 */
class SelectAdfSequenceWithPrivacy implements SeosCommand<SelectionResult> {

  private final PrivacyKey privacyKeyset; 
  private Oid[] oids; 

  /**
   * Selects Seos adfs by the provided object identifiers (OIDs), in the order given.
   * The response is parsed with the privacy keyset.
   *
   * @param privacyKeyset keyset used for the selection and for reading the response
   * @param oid first adf to select
   * @param more further adfs to select
   */
  SelectAdfSequenceWithPrivacy(PrivacyKey privacyKeyset, Oid oid, Oid... more) {
    this.privacyKeyset = privacyKeyset;
    this.oids = concatOids(oid, more);
  }

  /**
   * The first OID always lands at index 0, followed by the varargs in order. An empty varargs
   * gives a one-element array.
   */
  private static Oid[] concatOids(Oid oid, Oid[] more) {
    List<Oid> list = new ArrayList<>();
    list.add(oid);
    list.addAll(Arrays.asList(more));
    return list.toArray(new Oid[list.size()]);
  }

  /**
   * Fills a new array through Oid.copyOf, so replacing entries in the result leaves oids
   * unchanged.
   */
  protected Oid[] copyOids() {
    Oid[] copy = new Oid[oids.length];
    for (int i = 0; i < oids.length; i++)
      copy[i] = Oid.copyOf(oids[i]);
    return copy;
  }

  /**
   * One encoded entry per OID, in selection order.
   */
  protected byte[][] encodeOids() {
    byte[][] result = new byte[oids.length][];
    for (int i = 0; i < result.length; i++) {
      result[i] = oids[i].seosData();
    }
    return result;
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {

    // The incoming selection result is ignored. Only the privacy key reference and the encoded
    // OIDs go into the APDU.
    return ApduCommandFactory.selectAdfCommand(privacyKeyset.keyReference(), encodeOids());
  }

  @Override
  public boolean supportsSecureMessaging() {
    return false;
  }

  @Override
  public SelectionResult parseResponse(byte[] responseData) {
    return AdfSelectionParser.parseSelection(privacyKeyset, responseData);
  }

  @Override
  public String toString() {
    return "Select ADF by Sequence of OIDs with Privacy {privacyKeyset=" + (int) privacyKeyset.keyReference() + ", oids=" + Arrays.toString(oids) + "}";
  }
}
