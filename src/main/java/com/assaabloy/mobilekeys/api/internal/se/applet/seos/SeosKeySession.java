/*
 * Represents a session on one key ADF, sharing the Session2 that SeosGlobalSession reselected onto
 * that ADF. getData, getHotp and putData each run a single command through
 * KeySessionMethodTemplate and assert success. close reselects the global data file with privacy
 * disabled and the global session's authentication keyset, handing the channel back.
 * markClosedNoDeselect only flips the flag, for when the global session closes the channel itself.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.seos.apdu.Selection;
import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.seos.apdu.SessionException;
import com.assaabloy.seos.apdu.SessionParams;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.a.a.commands.SeosCommands;
import com.assaabloy.a.a.commands.TaggedField;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.seos.objects.HotpSecret;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.TlvDataObject;
import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.CommandResultAssertion;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;
import com.assaabloy.mobilekeys.api.session.MobileKeySession;
import com.assaabloy.mobilekeys.api.session.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosKeySession implements MobileKeySession {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeosKeySession.class);
    /**
     * Starts true because an instance is created only after a successful reselect onto the ADF.
     * Once set to false it never returns to true.
     */
    private boolean open = true;
    private final Session2 session;
    private final AuthenticationToken authenticationToken;

    public SeosKeySession(Session2 session, AuthenticationToken authenticationToken) {
        this.session = session;
        this.authenticationToken = authenticationToken;
    }

    @Override
    public void close() {
        // A second close call finds open false and sends nothing.
        if (open) {
            try {
                // Rebuilds the global-data-file selection with privacy disabled on KEY_0, adding
                // the stored token's authentication keyset and its secure messaging choice when a
                // token is present.
                SessionParams.SessionParamsBuilder builder = new SessionParams.SessionParamsBuilder()
                        .setSelection(Selection.selectGdf())
                        .setPrivacyKeyset(new DisabledPrivacyKey(KeysetId.KEY_0));
                if (authenticationToken != null) {
                    builder.setAuthenticationKeyset(authenticationToken.getAuthenticationKeyset());
                    if (!authenticationToken.useSecureMessaging()) {
                        builder.disableSecureMessaging();
                    }
                }
                session.reSelect(builder.build());
            } catch (SessionException se) {
                LOGGER.warn("Failed to close key session", se);
            } catch (SeosException se) {
                LOGGER.warn("Failed to close key session", se);
            } finally {
                // Set in finally, so the session counts as closed even when the reselect fails and
                // is only logged. The global session then accepts operations again.
                open = false;
            }
        }
    }

    @Override
    public byte[] getData(final Tag tag) throws MobileKeysException {
        return new KeySessionMethodTemplate<byte[]>(this) {
            @Override
            protected byte[] executeSessionCommand() throws MobileKeysException {
                SeosCommand<TlvDataObject> command = SeosCommands.getSeosObject(TaggedField.dataObject(new SeosTag(tag.number())));
                CommandResult<TlvDataObject> commandResult = SeosKeySession.this.session.execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "getData", SeosKeySession.class);
                // A success with no payload yields an empty array rather than null.
                return commandResult.hasResponseData() ? commandResult.responseData().seosData() : new byte[0];
            }
        }.execute();
    }

    @Override
    public String getHotp(final int noOfDigits) throws MobileKeysException {
        return new KeySessionMethodTemplate<String>(this) {
            @Override
            protected String executeSessionCommand() throws MobileKeysException {
                SeosCommand<HotpSecret> command = SeosCommands.getSeosObject(TaggedField.SEOS_HOTP);
                CommandResult<HotpSecret> commandResult = SeosKeySession.this.session.execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "getHotp", SeosKeySession.class);
                // The HOTP secret object formats the value to the requested digit count. The count
                // is not validated here.
                return commandResult.responseData().format(noOfDigits);
            }
        }.execute();
    }

    @Override
    public boolean isSessionOpen() {
        return open;
    }

    /**
     * Called by SeosGlobalSession.close, which shuts the shared channel itself, so no reselect is
     * sent.
     */
    protected void markClosedNoDeselect() {
        open = false;
    }

    @Override
    public void putData(final Tag tag, final byte[] data) throws MobileKeysException {
        new KeySessionMethodTemplate<Void>(this) {
            @Override
            protected Void executeSessionCommand() throws MobileKeysException {
                // The tag number and the bytes are wrapped as one TLV data object and written with
                // a single put command.
                SeosCommand<Void> command = SeosCommands.putSeosObject(new TlvDataObject(new SeosTag(tag.number()), data));
                CommandResult<Void> commandResult = SeosKeySession.this.session.execute(command);
                CommandResultAssertion.assertSuccess(commandResult, "putSeosObjectCommand", SeosKeySession.class);
                return null;
            }
        }.execute();
    }

}
