/*
 * Selects the global ADF and turns the response into a SelectionResult with the privacy keyset,
 * using the same parser as ADF selection. A response without algorithm info therefore fails with a
 * SeosException.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.a.a.keys.PrivacyKey;
import com.assaabloy.seos.objects.SelectionResult;

class SelectGdfWithPrivacy implements SeosCommand<SelectionResult> {
  private final PrivacyKey privacyKeyset;

  /**
   * Selects the global adf with privacy.
   *
   * @param privacyKeyset keyset used for reading the response
   */
  SelectGdfWithPrivacy(PrivacyKey privacyKeyset) {
    this.privacyKeyset = privacyKeyset;

  }

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    // Unlike the ADF selection by OIDs, no key reference goes into this command; the keyset is
    // used only to read the response.
    return ApduCommandFactory.selectGlobalAdfWithResponseCommand();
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
    return "Select GDF with Privacy {privacyKeyset=" + (int) privacyKeyset.keyReference() + "}";
  }
}
