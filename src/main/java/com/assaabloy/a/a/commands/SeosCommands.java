/*
 * Static factory that exposes the package-private command classes through the SeosCommand
 * interface with typed results. Commands with no payload return Void, Get Data returns the
 * requested SeosObject subtype, and List ADF returns a map from OID to metadata. Each call
 * constructs a new command object.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.seos.objects.AmrObject;
import com.assaabloy.seos.objects.ApplicationManagement;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.seos.objects.SeosObject;

import java.util.Map;

public final class SeosCommands {

    public static SeosCommand<Void> applicationManagementRequest(ApplicationManagement applicationManagement) {
        return new ApplicationManagementRequestCommand(applicationManagement);
    }

    public static SeosCommand<Void> enableDisableAdf(Oid oid, boolean enable) {
        return new EnableDisableAdfCommand(oid, enable);
    }

    /**
     * The tagged field fixes T, so the Get Data result is returned as the type that matches the
     * tag.
     */
    public static <T extends SeosObject> SeosCommand<T> getSeosObject(TaggedField<T> objectTag) {
        return new GetDataCommand<>(objectTag.encode());
    }

    /**
     * Maps each OID state to one command: ENABLED and DISABLED share
     * GlobalEnableDisableSelectionCommand with opposite flags, while ENABLED_ONE_USE has its own
     * command class.
     */
    public static SeosCommand<Void> globalEnableDisableAdfSelection(Oid.OidState oidState) {
        VoidResponseCommand command;
        switch (oidState) {
            case ENABLED:
                command = new GlobalEnableDisableSelectionCommand(true);
                break;
            case ENABLED_ONE_USE:
                command = new GlobalEnableOnceCommand();
                break;
            case DISABLED:
                command = new GlobalEnableDisableSelectionCommand(false);
                break;
            // Reached only for a state other than the three handled; a null state fails earlier,
            // at the switch, with a NullPointerException.
            default:
                throw new IllegalArgumentException("Unknown Oid.State: " + oidState);
        }
        return command;
    }

    public static SeosCommand<Map<Oid, Metadata>> listAdf(boolean includeMetadata, boolean onlyChangedAdfs) {
        // Listing all ADFs sends the empty ALL_ADFS selector, whereas listAdfSubset sends the OID
        // it is given.
        return new ListAdfCommand(ListAdfCommand.ALL_ADFS, includeMetadata, onlyChangedAdfs);
    }

    public static SeosCommand<Map<Oid, Metadata>> listAdfSubset(Oid oid, boolean includeMetadata, boolean onlyChangedAdfs) {
        return new ListAdfCommand(oid, includeMetadata, onlyChangedAdfs);
    }

    public static SeosCommand<Void> putSeosObject(AmrObject seosObject) {
        return new PutDataCommand(seosObject);
    }

    public static SeosCommand<Void> removeApplication(Oid oid) {
        return new RemoveApplicationCommand(oid);
    }

    public static SeosCommand<Void> resetFilesystem() {
        return new ResetFilesystemCommand();
    }

}
