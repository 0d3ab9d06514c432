package com.assaabloy.seos.apdu;

import com.assaabloy.seos.objects.Oid;

/**
 * An application selection operation. Can be a selection of the GDF,
 * a particular ADF (plain or extended) or an empty Seos.
 */
public final class Selection {

    enum SelectionType {
        ADF, GDF, EMPTY, EXTENDED_ADF
    }

    private SelectionType selectionType;

    private Oid adfOid;
    private Oid[] additionalOids;

    /**
     * Used by GDF and EMPTY. adfOid is null and additionalOids is an empty varargs array.
     */
    private Selection(SelectionType selectionType) {
        this(selectionType, null);
    }

    private Selection(SelectionType selectionType, Oid adfOid, Oid... additionalOids) {
        this.selectionType = selectionType;

        this.adfOid = adfOid;
        this.additionalOids = additionalOids;
    }

    /**
     * Select an ADF using extended APDUs
     *
     * @param adfOid ADF OID
     * @param additionalOids additional OIDs
     * @return Selection
     */
    public static Selection extendedSelectAdf(final Oid adfOid, final Oid... additionalOids) {
        // Rejected here so the ADF select commands never get a null OID.
        if (adfOid == null) {
            throw new IllegalArgumentException("adfOid must not be null");
        }
        return new Selection(SelectionType.EXTENDED_ADF, adfOid, additionalOids);
    }

    /**
     * Select an ADF
     *
     * @param adfOid ADF OID
     * @param additionalOids additional OIDs
     * @return Selection
     */
    public static Selection selectAdf(final Oid adfOid, final Oid... additionalOids) {
        if (adfOid == null) {
            throw new IllegalArgumentException("adfOid must not be null");
        }
        return new Selection(SelectionType.ADF, adfOid, additionalOids);
    }

    public static Selection selectEmptySeos() {
        return new Selection(SelectionType.EMPTY);
    }

    public static Selection selectGdf() {
        return new Selection(SelectionType.GDF);
    }

    SelectionType getSelectionType() {
        return selectionType;
    }

    Oid getAdfOid() {
        return adfOid;
    }

    Oid[] getAdditionalOids() {
        // Each element goes through Oid.copyOf into a new array, so replacing entries in the
        // returned array leaves this selection's array unchanged.
        final Oid[] copy = new Oid[additionalOids.length];

        for (int i = 0; i < additionalOids.length; i++) {
            copy[i] = Oid.copyOf(additionalOids[i]);
        }

        return copy;
    }
}
