/*
 * Decodes an authentication info object under tag 0xFF40 from nested Seos objects: an optional
 * OID, a counter, then an optional changed flag. All three are read in that order from one reader.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosException;

import java.io.IOException;
import java.math.BigInteger;

public final class AuthenticationInfo extends SeosObjectBase {

    public static final SeosTag AUTHENTICATION_INFO_TAG = new SeosTag(0xFF40);

    private Oid oid;
    private int counter;
    private boolean dataChangedFlag;

    AuthenticationInfo(byte[] seosData) {
        super(AUTHENTICATION_INFO_TAG, seosData);

        try {
            SeosObjectReader seosObjectReader = new SeosObjectReader(seosData);
            SeosObject obj = seosObjectReader.readObject();
            // The OID is optional, so when it is absent the first object is taken as the counter
            // and lastAuthenticatedOid returns null.
            if (obj instanceof Oid) {
                this.oid = (Oid) obj;
                obj = seosObjectReader.readObject();
            }

            // The counter bytes are read as a signed big-endian number and truncated to an int, so
            // 00 05 gives 5 and FF gives -1.
            this.counter = new BigInteger(obj.seosData()).intValue();

            obj = seosObjectReader.readObject();
            if (obj instanceof AdfChangedFlag) {
                this.dataChangedFlag = ((AdfChangedFlag) obj).isChanged();
            }
        } catch (IOException ex) {
            // Read failures are rethrown as SeosException with the raw data in hex.
            throw new SeosException("Failed to read authentication info from stream, data: " + HexUtils.toHex(seosData), ex);
        }
    }

    public int authenticationCounter() {
        return counter;
    }

    public boolean dataChangedFlag() {
        return dataChangedFlag;
    }

    public Oid lastAuthenticatedOid() {
        return oid;
    }

    static class AuthenticationInfoParser implements TlvParser<AuthenticationInfo> {

        @Override
        public boolean canParse(SeosTag tag, byte[] data) {
            return tag.equals(AUTHENTICATION_INFO_TAG);
        }

        @Override
        public AuthenticationInfo parse(SeosTag tag, byte[] data) {
            return new AuthenticationInfo(data);
        }

    }
}
