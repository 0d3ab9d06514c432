package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.assaabloy.seos.SeosException;
import com.assaabloy.util.bytes.Validator;

import java.io.IOException;
import java.util.Arrays;

/**
 * Object Identifier (OID) AMR entry.
 */
public final class Oid extends AmrEntry {

    static final SeosTag FULL_OID_TAG = new SeosTag(0x06);
    static final SeosTag RELATIVE_OID_TAG = new SeosTag(0x0D);
    static final SeosTag DISABLED_OID_TAG = new SeosTag(0xD6);
    static final SeosTag ONE_USE_OID_TAG = new SeosTag(0xD1);

    private final OidState oidState;

    private final OidType oidType;

    /**
     * Create an OID with the specified DER encoded value and OID type.
     * @param oidType is either <code>OidType.FULL</code> or <code> OidType.RELATIVE</code>.
     * @param derEncodedValue the DER encoded value.
     */
    public Oid(OidType oidType, byte[] derEncodedValue) {
        this(oidType, derEncodedValue, OidState.ENABLED);
    }

    Oid(OidType oidType, byte[] derEncodedValue, OidState oidState) {
        // The tag always follows oidType, so relative() and oidType() agree.
        super(oidType.tag(), derEncodedValue, true, Priority.OID_PRIORITY);
        this.oidType = oidType;
        this.oidState = oidState;
    }

    /**
     * Create an OID with the specified DER encoded value.
     *
     * @param derEncodedValue is up to 30 bytes long.
     */
    public Oid(byte[] derEncodedValue) {
        // Only this constructor checks length (0 to 30 bytes). The two-argument and three-argument
        // constructors accept any length.
        this(OidType.FULL, derEncodedValue);
        Validator.length(derEncodedValue, 0, 30, "derEncodedValue");
    }

    /**
     * Will create a new Oid with data copied from the passed instance.
     *
     * @param source oid holding the data to copy.
     * @return a new Oid containing the data from the source.
     */
    public static Oid copyOf(Oid source) {
        // The copy is always FULL and ENABLED, whatever the source's type and state, and it goes
        // through the 30-byte check.
        return new Oid(Arrays.copyOf(source.seosData(), source.seosData().length));
    }

    /**
     * Parse a new OID from its dot notation.
     *
     * @param oid dot notation of the OID, e.g. 1.2.3.4.5.6.7.8
     * @return a new OID parsed from dot notation.
     */
    public static Oid fromDotNotation(String oid) {
        try {
            ASN1ObjectIdentifier oidVal = new ASN1ObjectIdentifier(oid);
            // The DER encoding includes tag 0x06 and a length, so the reader decodes it back into
            // a full Oid. Malformed dot notation makes ASN1ObjectIdentifier throw
            // IllegalArgumentException.
            return (Oid) new SeosObjectReader(oidVal.getEncoded("DER")).readObject();
        } catch (IOException e) {
            throw new SeosException("Failed to parse OID dot notation", e);
        }
    }

    public boolean active() {
        // Both ENABLED and ENABLED_ONE_USE count as active; only DISABLED does not.
        return oidState == OidState.ENABLED || oidState == OidState.ENABLED_ONE_USE;
    }

    public String dataAsHex() {
        return HexUtils.toHex(seosData());
    }

    public OidState oidState() {
        return oidState;
    }

    public OidType oidType() {
        return oidType;
    }

    public boolean relative() {
        return seosTag().tag() == RELATIVE_OID_TAG.tag();
    }

    @Override
    public String toString() {
        return "Oid{" +
                "type=" + oidType +
                ", state=" + oidState +
                ", value=" + HexUtils.toHex(seosData()) +
                '}';
    }

    static class Parser implements TlvParser<Oid> {

        @Override
        public boolean canParse(SeosTag tag, byte[] content) {
            // RELATIVE_OID_TAG is not accepted, so relative OIDs come only from the public
            // constructor. Disabled and one-use tags decode as FULL.
            return tag.equals(DISABLED_OID_TAG) || tag.equals(FULL_OID_TAG) || tag.equals(ONE_USE_OID_TAG);
        }

        @Override
        public Oid parse(SeosTag tag, byte[] content) {
            Oid oid;
            if (tag.equals(FULL_OID_TAG)) {
                // Only plain full OIDs go through the 30-byte check; disabled and one-use contents
                // are not length-checked.
                oid = new Oid(content);
            } else if (tag.equals(DISABLED_OID_TAG)) {
                oid = new Oid(OidType.FULL, content, OidState.DISABLED);
            } else if (tag.equals(ONE_USE_OID_TAG)) {
                oid = new Oid(OidType.FULL, content, OidState.ENABLED_ONE_USE);
            } else {
                // Reached only when parse is called for a tag that canParse would reject.
                throw new IllegalStateException("Oid.Parser can't handle tag: " + tag.toHexString());
            }
            return oid;
        }
    }

    /**
     * There are two types of OIDs: full OIDs, which have a tag byte of 0x06, and relative
     * OIDs, which have a tag byte of 0x0D.
     */
    public enum OidType {
        FULL(FULL_OID_TAG), RELATIVE(RELATIVE_OID_TAG);

        private final SeosTag tag;

        OidType(SeosTag tag) {
            this.tag = tag;
        }

        SeosTag tag() {
            return tag;
        }
    }

    /**
     * Indicates whether an OID is enabled (the default), enabled for one use, or disabled.
     */
    public enum OidState {
        ENABLED, ENABLED_ONE_USE, DISABLED
    }
}
