package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;

/**
 * Removes the single ADF given by oid. The selection result is not used.
 */
class RemoveApplicationCommand extends VoidResponseCommand {
  private final Oid oid;

  /**
   * Deletes the ADF with the given Object-ID from the Seos.
   *
   * @param oid the ADF to remove
   */
  RemoveApplicationCommand(Oid oid) {
    this.oid = oid;
  }

  @Override
  public ApduCommand createCommand(SelectionResult result) {
    return ApduCommandFactory.removeApplicationCommand(oid);
  }

  @Override
  public String toString() {
    return "Remove Application {oid=" + oid + "}";
  }
}
