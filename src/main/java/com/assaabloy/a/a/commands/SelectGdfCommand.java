/*
 * Builds the APDU that selects the global ADF; it ignores the previous selection result and
 * returns no value.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.SelectionResult;

class SelectGdfCommand extends VoidResponseCommand {


  @Override
  public ApduCommand createCommand(SelectionResult selectionResult) {
    ApduCommand apdu = ApduCommandFactory.selectGlobalAdfCommand();
    return apdu;
  }

  @Override
  public String toString() {
    return "Select GDF";
  }
}
