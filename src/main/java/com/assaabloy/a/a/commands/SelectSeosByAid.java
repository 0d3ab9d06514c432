/*
 * Builds a select-by-AID APDU for the Seos applet from the AID in SeosConstants; the previous
 * selection result is not used and the command yields no value.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Selects the Seos applet by its AID.
 */
class SelectSeosByAid extends VoidResponseCommand {


  SelectSeosByAid() {
    super();
  }

  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    byte[] selectSeosAid = SeosConstants.getSeosAppletAid();
    ApduCommand apdu = ApduCommandFactory.selectAidCommand(selectSeosAid);
    return apdu;
  }

  @Override
  public String toString() {
    return "Select Seos Application by AID";
  }
}
