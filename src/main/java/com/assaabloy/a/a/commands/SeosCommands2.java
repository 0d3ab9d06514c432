package com.assaabloy.a.a.commands;

import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.seos.secure.session.SecureSession;
import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.a.a.keys.PrivacyKey;

/**
 * Commands for extended functionality, e.g. selecting adf with privacy.
 */
public final class SeosCommands2 {

  /**
   * Selects adfs by object identifiers, using a privacy keyset.
   *
   * @param privacyKeyset keyset used for the selection and for reading the response
   * @param oid first adf to select
   * @param more further adfs, selected in the order given
   * @return the selection command
   */
  
  public static SeosCommand<SelectionResult> selectAdfWithPrivacy(
                                                                  PrivacyKey privacyKeyset, Oid oid, Oid... more) {
    // The first OID is mandatory. more may be empty, which gives a single-adf selection.
    return new SelectAdfSequenceWithPrivacy(privacyKeyset, oid, more);
  }

  
  /**
   * Takes the same arguments as selectAdfWithPrivacy but builds a SelectAdfBySequenceOfOids
   * instead.
   */
  public static SeosCommand<SelectionResult> extendedSelectAdfWithPrivacy(
                                                                          PrivacyKey privacyKeyset, Oid oid, Oid... more) {
    return new SelectAdfBySequenceOfOids(privacyKeyset, oid, more);
  }

  /**
   * Select global data file with privacy.
   *
   * @param privacyKeyset keyset used for reading the response
   */
  
  public static SeosCommand<SelectionResult> selectGdfWithPrivacy(
                                                                  PrivacyKey privacyKeyset) {
    // The keyset only reads the response. It is not part of the sent command.
    return new SelectGdfWithPrivacy(privacyKeyset);
  }

  /**
   * Selects the global adf.
   */
  public static SeosCommand<Void> selectGdf() {
    // Void command: the selection yields no result object.
    return new SelectGdfCommand();
  }

  /**
   * Selects the Seos applet by its AID.
   */
  public static SeosCommand<Void> selectSeosByAID() {
    // Void command: the selection yields no result object.
    return new SelectSeosByAid();
  }

  /**
   * Mutual authentication by general authenticate.
   *
   * @param authenticationKey the key to authenticate with
   * @param ifdRandom random sent to the reader
   * @param selection result of the preceding selection
   * @param useGeneratedRandom whether a generated random is used
   * @return the authentication command
   */
  public static SeosCommand<SecureSession> generalAuthenticateMutualAuthentication(
                                                                                   AuthenticationKey authenticationKey, byte[] ifdRandom,
                                                                                   SelectionResult selection, boolean useGeneratedRandom) {
    // Arguments are passed through unchanged and in the same order. selection must come from the
    // preceding selection.
    return new MutualAuthenticationCommand(authenticationKey, ifdRandom, selection,
            useGeneratedRandom);
  }

  /**
   * Retrieves a challenge by general authenticate.
   *
   * @return a command returning the challenge as a byte array
   */
  public static SeosCommand<byte[]> generalAuthenticateGetChallenge(
                                                                    AuthenticationKey authenticationKey) {
    // Needs only the authentication key. No selection result is taken.
    return new GetChallengeCommand(authenticationKey);
  }
}
