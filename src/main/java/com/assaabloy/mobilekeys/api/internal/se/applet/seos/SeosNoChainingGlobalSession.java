/*
 * Reads the list of mobile keys stored on a Seos applet by asking the applet for its ADF
 * identifiers and then visiting each ADF in turn. For each ADF the session selects it without
 * privacy protection, reads its METADATA object and builds a MobileKey from the identifier and
 * metadata. It then selects the GDF again before the next ADF. Every command goes through the
 * shared APDU session from the base class, and failures are reported as MobileKeysException.
 */
package com.assaabloy.mobilekeys.api.internal.se.applet.seos;

import com.assaabloy.seos.apdu.Session2;
import com.assaabloy.a.a.commands.CommandResult;
import com.assaabloy.a.a.commands.SeosCommand;
import com.assaabloy.a.a.commands.SeosCommands;
import com.assaabloy.a.a.commands.SeosCommands2;
import com.assaabloy.a.a.commands.TaggedField;
import com.assaabloy.seos.SeosException;
import com.assaabloy.a.a.keys.DisabledPrivacyKey;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SelectionResult;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.CommandResultAssertion;
import com.assaabloy.mobilekeys.api.session.AuthenticationToken;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosNoChainingGlobalSession extends SeosGlobalSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeosNoChainingGlobalSession.class);

    public SeosNoChainingGlobalSession(SeosApplet seosApplet, Session2 session2, AuthenticationToken authenticationToken, String userId) {
        super(seosApplet, session2, authenticationToken, userId);
    }

    /**
     * The order of the result follows the key set order of the map returned by listAdf. An empty
     * map gives an empty list without any further command.
     */
    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {

            LOGGER.debug("SeosNoChainingApiSession listMobileKeys");

            //listMobileKeysNoChaining
            SeosCommand<Map<Oid,Metadata>> listAdfCommand = SeosCommands.listAdf(true, false);
            // This result is not checked with assertSuccess; its response data is cast to a Map
            // directly below.
            CommandResult adfMetadata = session().execute(listAdfCommand);

            List<MobileKey> resultingMkList = new LinkedList<>();

            // The response data is untyped, so it is cast to a raw Map and its key set to
            // Set<Oid>; a different type surfaces as a ClassCastException.
            for ( Oid adf : (Set<Oid>) ((Map) adfMetadata.responseData()).keySet() ) {

                // A fresh DisabledPrivacyKey on KEY_0 is built for each ADF, so each selection is
                // made without a privacy key.
                SeosCommand<SelectionResult> selectAdfCommand = SeosCommands2.selectAdfWithPrivacy( new DisabledPrivacyKey(KeysetId.KEY_0), adf);
                CommandResult selectMkAdfCommandResult = session().execute(selectAdfCommand);
                CommandResultAssertion.assertSuccess(selectMkAdfCommandResult, "listMobileKeysNoChaining selectAdfWithPrivacy", SeosNoChainingGlobalSession.class);

                // This read depends on the ADF selected just above, so these two commands must
                // stay in this order.
                SeosCommand getMetadataCommand = SeosCommands.getSeosObject(TaggedField.METADATA);
                CommandResult getMetadataCommandResult = session().execute(getMetadataCommand);
                CommandResultAssertion.assertSuccess(getMetadataCommandResult, "listMobileKeysNoChaining getSeosObjectCommand", SeosNoChainingGlobalSession.class);

                resultingMkList.add( new MobileKey(adf, (Metadata) getMetadataCommandResult.responseData()));

                // This puts the selection back on the GDF before the next ADF is selected, and it
                // leaves the session at the GDF once the loop ends.
                SeosCommand<SelectionResult> selectGdfCommand = SeosCommands2.selectGdfWithPrivacy( new DisabledPrivacyKey(KeysetId.KEY_0));
                CommandResult selectMkGdfCommandResult = session().execute(selectGdfCommand);
                CommandResultAssertion.assertSuccess(selectMkGdfCommandResult, "listMobileKeysNoChaining selectGdfWithPrivacy", SeosNoChainingGlobalSession.class);
            }

            return resultingMkList;
        } catch (SeosException e) {
            throw new MobileKeysException(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, e);
        } catch (Exception e) {
            throw new MobileKeysException(MobileKeysErrorCode.UNKNOWN_ERROR, e);
        }
    }
}
