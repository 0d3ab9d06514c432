/*
 * Stand-in for a hotel door's BLE reader (a device). It advertises the lock's GATT service UUID (AD 0x07) and its
 * vendor data (AD 0xFF: company 0x2E01, protocol v1, opening types, proximity/motion/seamless RSSI limits) to the
 * phone's running scans (Robolectric's ShadowBluetoothLeScanner), accepts the phone's GATT connection on its lock
 * service and characteristic (ShadowBluetoothDevice, ShadowBluetoothGatt), and over protocol V1 fragments runs a Seos
 * reader session on the phone's key with the library's own host session code: SELECT of the Seos AID, privacy
 * selection of the room key's ADF, mutual authentication with the hotel's keys (those the key server stand-in
 * issues with). It then ends with 0xE1 and its result: 1 opened, 2 no key, 3 refused by anti-passback (a key
 * that already entered), 4 authentication failed.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.assaabloy.a.a.keys.MasterAuthenticationKey;
import com.assaabloy.a.a.keys.StaticPrivacyKey;
import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.seos.apdu.ApduConnection;
import com.assaabloy.seos.apdu.Selection;
import com.assaabloy.seos.apdu.SeosSessionFactory;
import com.assaabloy.seos.apdu.SessionException;
import com.assaabloy.seos.apdu.SessionParams;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Oid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import stubs.tsm.TsmServer;

public class DoorReader extends BluetoothGattCallback implements ApduConnection, ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final ScanConfiguration.UuidPair lock = new ScanConfiguration(1, RssiSensitivity.NORMAL,
            Collections.<BleOpeningTrigger>emptyList()).lockServiceCodeUuids().get(1);
    private final Oid roomKey;
    private final byte openingTypes;
    private final byte[] rssiLimits;
    private final Set<String> entered = new HashSet<>();
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    /** The hotel's master key the reader authenticates keys with. */
    public volatile byte[] masterKey = TsmServer.MASTER_KEY;
    /** The reader refuses a key that already entered. */
    public volatile boolean antiPassback;
    /** When set, the reader sends this fragment instead of its first command. */
    public volatile byte[] faultyFragment;
    /** When set, the link drops instead of the reader's command after this many commands. */
    public volatile int dropLinkAfter = -1;

    /** A reader at this address that opens for the room key, offering these opening types (OpeningType bits) and RSSI limits. */
    public DoorReader(String address, Oid roomKey, int openingTypes, int proximityLimit, int motionLimit, int seamlessLimit) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.roomKey = roomKey;
        this.openingTypes = (byte) openingTypes;
        this.rssiLimits = new byte[]{(byte) proximityLimit, (byte) motionLimit, (byte) seamlessLimit};
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** How many times the phone connected. */
    public int connections() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    /** One advertisement, received by the phone at this signal strength: each running scan whose filters match gets it. */
    public void advertise(int rssi) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(lock.getServiceUuid().getLeastSignificantBits()).putLong(lock.getServiceUuid().getMostSignificantBits());
        ByteBuffer record = ByteBuffer.allocate(28).put((byte) 17).put((byte) 0x07).put(uuid.array())
                .put((byte) 8).put((byte) 0xFF).put((byte) 0x2E).put((byte) 0x01).put((byte) 0x10).put(openingTypes).put(rssiLimits);
        ScanResult result = new ScanResult(device, android.bluetooth.le.ScanRecord.parseFromBytes(record.array()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches) {
                // Every matching scan gets one immediate result as ALL_MATCHES; the platform
                // scanner follows each scan's settings, such as batching under a report delay or
                // first-match callbacks.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The phone connects: the reader offers its lock service and accepts the connection. */
    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(lock.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(lock.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.connect();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        phone.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        phone.onServicesDiscovered(gatt, status);
    }

    /** The phone subscribed to the reader's notifications: the reader starts its session. */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        phone.onDescriptorWrite(gatt, descriptor, status);
        new Thread(this::readKey, "door reader").start();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] fragment = characteristic.getValue().clone();
        phone.onCharacteristicWrite(gatt, characteristic, status);
        written.add(fragment);
    }

    private void readKey() {
        if (faultyFragment != null) {
            notifyPhone(faultyFragment);
            return;
        }
        byte result;
        try {
            String key = new SeosSessionFactory(this).establishSession(new SessionParams.SessionParamsBuilder()
                    .setSelection(Selection.selectAdf(roomKey))
                    .setPrivacyKeyset(new StaticPrivacyKey(KeysetId.KEY_0, TsmServer.PRIVACY_ENCRYPTION_KEY, TsmServer.PRIVACY_MAC_KEY))
                    .setAuthenticationKeyset(MasterAuthenticationKey.localMaster(KeysetId.KEY_1, masterKey)).build())
                    .selectionResult().diversifier().toString();
            result = (byte) (entered.add(key) || !antiPassback ? 1 : 3);
        } catch (SessionException e) {
            result = (byte) (e.getPhase() == SessionException.SessionPhase.AUTHENTICATION ? 4 : 2);
        } catch (RuntimeException e) {
            return;  // the link is gone
        }
        notifyPhone((byte) 0xE1, result);
    }

    /** One command of the reader's session, fragmented to the phone; the phone's fragments make the reply. */
    @Override
    public ApduResponse send(ApduCommand request) throws IOException {
        if (dropLinkAfter-- == 0) {
            gatt.disconnect();
            throw new IOException("link lost");
        }
        for (ProtocolV1Fragment fragment : ProtocolV1FragmentFactory.createFragmentsForApdu(request.toBytes())) {
            notifyPhone(fragment.toBytes());
        }
        ProtocolV1ReceiveBuffer reply = new ProtocolV1ReceiveBuffer();
        try {
            while (!reply.isFullApduReceived()) {
                byte[] fragment = written.poll(5, TimeUnit.SECONDS);
                if (fragment == null) {
                    throw new IOException("no reply from the phone");
                }
                reply.fragmentReceived(ProtocolV1Fragment.parseFragment(fragment));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return new ApduResponse(reply.processApduAndResetBuffer());
    }

    @Override
    public boolean requiresSelectAid() {
        return true;
    }

    private void notifyPhone(byte... value) {
        if (!shadowOf(gatt).isConnected()) {
            return;  // the link is gone
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(lock.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        phone.onCharacteristicChanged(gatt, characteristic);
    }
}
