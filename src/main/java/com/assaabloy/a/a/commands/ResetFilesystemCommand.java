/*
 * Resets the Seos file system by pairing a clear-file-system command with one additional command
 * that initializes the file system using the default parameters from SeosConstants.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.seos.objects.SelectionResult;

import java.util.Arrays;
import java.util.List;

/**
 * Clears and initializes the file system.
 */
public class ResetFilesystemCommand implements MultiStepCommand<Void> {


  @Override
  public List<ApduCommand> createAdditionalCommands(SelectionResult selectionResult) {
    ApduCommand init = ApduCommandFactory.initializeFileSystemCommand(SeosConstants.getDefaultInitFilesystemParams());

    return Arrays.asList(init);
  }

  @Override
  public ApduCommand createCommand(SelectionResult result) {
    return ApduCommandFactory.clearFileSystemCommand();
  }

  @Override
  public Void parseResponse(byte[] responseData) {
    return null;
  }

  @Override
  public boolean supportsSecureMessaging() {
    // Secure messaging is not supported for the reset, and the reset yields no data, so
    // parseResponse ignores the response and returns null.
    return false;
  }

  @Override
  public String toString() {
    return "Reset Filesystem";
  }
}
