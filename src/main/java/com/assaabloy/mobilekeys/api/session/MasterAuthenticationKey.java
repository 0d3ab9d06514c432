/*
 * Wraps raw master key data and a key reference as an authentication token. Bit 7 of the key
 * reference chooses between a global and a local master keyset each time the keyset is requested.
 */
package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.mobilekeys.api.internal.util.BitOperations;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class MasterAuthenticationKey implements AuthenticationToken  {

    public static final Oid GDF_OID =  new Oid(new byte[0]);
    public static final Diversifier GDF_DIVERSIFIER =  new Diversifier(new byte[0]);

    private final byte[] data;
    private final byte keyRef;
    private boolean useSecureMessaging;

    public MasterAuthenticationKey(byte[] data, byte keyRef, boolean useSecureMessaging) {
        this.data = ArrayUtils.copy(data);
        this.keyRef = keyRef;
        this.useSecureMessaging = useSecureMessaging;
    }

    @Override
    public AuthenticationKey getAuthenticationKeyset() {
        // Example: keyRef 0x81 has bit 7 set, so it is cleared to 0x01 and a global master key is
        // built with the empty OID and diversifier; keyRef 0x01 gives a local master key for that
        // keyset.
        return BitOperations.isBitSet(keyRef, 7)
                ? com.assaabloy.a.a.keys.MasterAuthenticationKey.globalMaster(KeysetId.fromKeyRef(BitOperations.setBit(keyRef, 7, false)), data, GDF_OID, GDF_DIVERSIFIER)
                : com.assaabloy.a.a.keys.MasterAuthenticationKey.localMaster(KeysetId.fromKeyRef(keyRef), data);
    }

    @Override
    public boolean useSecureMessaging() {
        return useSecureMessaging;
    }

}
