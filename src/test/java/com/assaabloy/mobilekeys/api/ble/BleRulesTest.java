/*
 * Checks rules on the BLE side. A reader's advertisement is parsed into service UUID, protocol
 * version, opening types and RSSI limits. An APDU is cut into protocol V1 fragments and joined
 * again, and a reader whose last scan is too old is forgotten. The same SCAN_RECORD feeds both the
 * parser test and the reader monitor.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleRulesTest {

    // 128-bit service UUID (AD 0x07, little endian), then vendor data (AD 0xFF): company 0x2E01,
    // version 1, proximity and motion, limits -50 / -60 / -70
    private static final byte[] SCAN_RECORD = HexUtils.toBytes(
            "1107" + "FFEEDDCCBBAA99887766554433221100" + "08FF" + "2E01" + "10" + "03" + "CE" + "C4" + "BA");

    @Test
    public void advertisementGivesServiceUuidAndVendorData() {
        AdvertisementPackage ap = AdvertisementPackage.parse(SCAN_RECORD);
        // The UUID bytes are read in reverse order, so FF EE ... 00 becomes
        // 00112233-...-aabbccddeeff.
        assertEquals(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"), ap.serviceUuid());
        assertEquals(BleProtocol.Version.V1, ap.protocolVersion());
        assertTrue(ap.vendorData().isOpeningTypeSupported(OpeningType.PROXIMITY));
        assertTrue(ap.vendorData().isOpeningTypeSupported(OpeningType.MOTION));
        assertFalse(ap.vendorData().isOpeningTypeSupported(OpeningType.SEAMLESS));
        assertEquals(-50, ap.rssiConfiguration().proximity());
        assertEquals(-70, ap.rssiConfiguration().seamless());
        // another company's data, or a version other than 1, is not understood
        assertEquals(AdvertisementVendorData.UNKNOWN_VENDOR_DATA, AdvertisementVendorData.parse(HexUtils.toBytes("2E0210 03CEC4BA")));
        // Going by these two records, 0x10 reads as version 1 and 0x20 does not, and a company
        // field of 2E02 is not accepted.
        assertEquals(AdvertisementVendorData.UNKNOWN_VENDOR_DATA, AdvertisementVendorData.parse(HexUtils.toBytes("2E0120 03CEC4BA")));
    }

    @Test
    public void apduIsFragmentedAndReassembled() {
        byte[] apdu = new byte[45];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        // A 45-byte APDU comes out as three fragments.
        List<ProtocolV1Fragment> fragments = ProtocolV1FragmentFactory.createFragmentsForApdu(apdu);
        assertEquals(3, fragments.size());
        ProtocolV1ReceiveBuffer buffer = new ProtocolV1ReceiveBuffer();
        for (ProtocolV1Fragment fragment : fragments) {
            // Every fragment, header included, fits in 20 bytes.
            assertTrue(fragment.toBytes().length <= 20);
            // The buffer reports incomplete until the last fragment is in.
            assertFalse(buffer.isFullApduReceived());
            buffer.fragmentReceived(ProtocolV1Fragment.parseFragment(fragment.toBytes()));
        }
        assertTrue(buffer.isFullApduReceived());
        // Reading out the APDU also resets the buffer for the next one.
        assertArrayEquals(apdu, buffer.processApduAndResetBuffer());
    }

    @Test
    public void readerExpiresTenSecondsAfterItsLastScan() {
        ScanResultMonitor monitor = new ScanResultMonitor();
        try {
            // Scanning is started with a configuration before any reader is reported.
            monitor.scanningStarted(new ScanConfiguration(1, RssiSensitivity.NORMAL, Collections.<BleOpeningTrigger>emptyList()));
            String address = "00:11:22:33:44:55";
            monitor.readerScanned(address, address.hashCode(), SCAN_RECORD, -55, 1000L);
            assertEquals(address, monitor.listKnownReaders().get(0).address());
            // The reader was scanned at 1000 ms. At 11000, exactly 10 s later, it is kept; at
            // 11001 it is dropped, so it is forgotten only once more than 10 s have passed.
            monitor.removeExpiredReaders(11000L);
            assertTrue(monitor.hasKnownReaders());
            monitor.removeExpiredReaders(11001L);
            assertFalse(monitor.hasKnownReaders());
        } finally {
            // Called in finally, so the monitor is shut down even when an assertion fails.
            monitor.shutdown();
        }
    }
}
