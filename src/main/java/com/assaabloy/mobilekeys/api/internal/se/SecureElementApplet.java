package com.assaabloy.mobilekeys.api.internal.se;

import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ApduSession;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.SeosSession;

/**
 * Contract for one applet on a secure element: identity data, session opening and APDU sequence
 * processing. Callers close the sessions they open, as ReadbackHandler and ReadbackSession do in
 * finally blocks.
 */
public interface SecureElementApplet {

    /**
     * The secure element type.
     */
    SecureElementType getSecureElementType();

    /**
     * True if the applet is installed on the secure element.
     */
    boolean isInstalledOnSecureElement();

    /**
     * The applet AID.
     */
    byte[] getAid();

    /**
     * The ssd-provider diversification data of the secure element.
     */
    String ssdDiversificationData();

    /**
     * The card unique data of the secure element.
     */
    String cardUniqueData();

    /**
     * The issuer id for the credential used by the secure element.
     */
    String issuerId();

    /**
     * True if an API password is required.
     */
    boolean isApiPasswordRequired();

    /**
     * Open a seos session.
     */
    SeosSession openSeosSession(AuthenticationToken authenticationToken);

    /**
     * Open a basic session.
     */
    ApduSession openBasicSession(byte[] appletAid);

    /**
     * Open a basic session.
     */
    ApduSession openBasicSession(byte[] appletAid, boolean keepAlive);

    /**
     * Open a reader session.
     */
    ReaderSession openReaderSession(byte[] appletAid, boolean forPayment);

    /**
     * Uninstall the applet, asynchronous.
     */
    SecureElementConnection.UninstallResult uninstall(AsynchronousUninstallParameters
            asynchronousUninstallParameters);

    /**
     * Process an APDU sequence.
     * @return result
     */
    ApduSequenceResult processApduSequence(ApduSequence apduSequence);
}
