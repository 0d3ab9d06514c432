/*
 * Checks HottelUtil's key rules on keys built in memory. key() makes a MobileKey labelled
 * "101:p1", with begin and end offset in days from now and a fixed activation flag.
 * isMobileKeyValid gives 0 for a key that isn't activated, 1 before its begin, 2 between begin and
 * end and 3 after its end. getKeyLabel splits a label at the colon into room and purchase key.
 */
package com.elterio.me.hottel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.seos.objects.CredentialMetadata;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;

import org.junit.Test;

import java.util.Calendar;

/** HottelUtil's key rules that the key card, the receiver and the scan alarms rest on. */
public class KeyValidityRulesTest {

    private static MobileKey key(int beginDays, int endDays, boolean activated) {
        Calendar begin = Calendar.getInstance(), end = Calendar.getInstance();
        begin.add(Calendar.DAY_OF_MONTH, beginDays);
        end.add(Calendar.DAY_OF_MONTH, endDays);
        Metadata metadata = new Metadata(new CredentialMetadata.MetadataBuilder(CredentialMetadata.MetadataLayout.SEOS_TSM)
                .withLabel("101:p1").withBeginDate(begin).withEndDate(end).build());
        // The anonymous subclass overrides isActivated, so activation comes from the parameter and
        // not from key state.
        return new MobileKey(new Oid(new byte[]{0x2B, 0x06, 0x01}), metadata) {
            @Override
            public boolean isActivated() {
                return activated;
            }
        };
    }

    @Test
    public void aKeyIsValidFromItsBeginToItsEndOnceActivated() {
        // The activation check comes first: this key is within its dates yet gives 0.
        assertEquals(0, HottelUtil.isMobileKeyValid(null, key(-1, 1, false)));
        assertEquals(1, HottelUtil.isMobileKeyValid(null, key(1, 2, true)));
        assertEquals(2, HottelUtil.isMobileKeyValid(null, key(-1, 1, true)));
        assertEquals(3, HottelUtil.isMobileKeyValid(null, key(-2, -1, true)));
    }

    @Test
    public void theLabelGivesRoomAndPurchaseKey() {
        assertArrayEquals(new String[]{"101", "p1"}, HottelUtil.getKeyLabel("101:p1"));
        // The room part of a remove label comes back as the VISIONLINE_ROOM_REMOVE_PREFIX
        // constant.
        assertEquals(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX, HottelUtil.getKeyLabel("remove:p1")[0]);
        assertNull(HottelUtil.getKeyLabel(null));
    }
}
