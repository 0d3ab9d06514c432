/*
 * Runs one BLE session with a lock reader as a state machine kept in BleSession. A connect leads
 * to service discovery, which picks the first configured lock service the device offers. The code
 * then subscribes to that service's characteristic. After that it receives fragmented command
 * APDUs by notification, passes each complete command to Seos through the session, and writes the
 * response back one fragment per write callback. Every GATT callback first checks the status and
 * the session state and throws BleSessionException if either is off. The timing monitor is armed
 * while waiting for more fragments or for the next APDU, and its expiry disconnects with ERROR.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolV1Impl implements BleProtocol {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolV1Impl.class);
    private static final int LOG_PADDING_LENGTH = 40;
    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Maps each lock service code to its service and characteristic UUID pair. The iteration order
     * of this map decides which service wins during discovery.
     */
    private final Map<Integer, ScanConfiguration.UuidPair> lockServiceUuids;
    private final BleSession session;
    private final ProtocolV1TransmitBuffer transmitBuffer;
    private final ProtocolV1ReceiveBuffer receiveBuffer;
    /**
     * gattService and characteristic are filled in by the GATT callbacks, and
     * writeToCharacteristic depends on both already being set.
     */
    private ProtocolV1TimingMonitor timingMonitor;
    private GattService gattService;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Set once a reconnect has been started, so each instance reconnects at most once.
     */
    private boolean reconnectPerformed = false;
    /**
     * Stays -1 until onServicesDiscovered stores the key of the matched service. Both UUID helpers
     * look up their pair through this key.
     */
    private Integer currentLockServiceCode = -1;

    public ProtocolV1Impl(
            final BleSession session,
            final ProtocolV1TransmitBuffer transmitBuffer,
            final ProtocolV1ReceiveBuffer receiveBuffer,
            final ProtocolV1TimingMonitor timingMonitor,
            final ScanConfiguration scanProperties) {
        this.session = session;
        this.transmitBuffer = transmitBuffer;
        this.receiveBuffer = receiveBuffer;
        this.timingMonitor = timingMonitor;
        this.lockServiceUuids = scanProperties.lockServiceCodeUuids();
    }

    private UUID currentCharacteristicUuid() {
        return lockServiceUuids.get(currentLockServiceCode).getCharacteristicUuid();
    }

    private UUID currentServiceUuid() {
        return lockServiceUuids.get(currentLockServiceCode).getServiceUuid();
    }

    /**
     * Appends two spaces per pass until the text is at least 40 characters long, which keeps log
     * columns aligned. For example, 38 characters grow to 40, while 39 characters grow to 41.
     */
    static String rightPadFragment(final String fragment) {
        StringBuilder builder = new StringBuilder(fragment);
        while (builder.length() < LOG_PADDING_LENGTH) {
            builder.append("  ");
        }
        return builder.toString();
    }

    /**
     * Seos is connected lazily when the first command arrives. Once connected,
     * onConnectionStateChange no longer tries a reconnect.
     */
    private byte[] sendSeosApdu(final ApduCommand command) {
        if (!session.isSeosConnected()) {
            session.connectSeos();
        }
        return session.sendSeosData(command);
    }

    /**
     * The state must be SUBSCRIBING before the descriptor write, because onDescriptorWrite rejects
     * any other state.
     */
    private void startCharacteristicsSubscription(final GattService service) {
        session.setState(BleSession.State.SUBSCRIBING);
        subscribeNotification(currentCharacteristicUuid(), service);
    }

    /**
     * Returns true when the current session state equals any of the given states. With no states
     * given, it returns false.
     */
    private boolean stateMatchesExpected(final BleSession.State... states) {
        boolean found = false;
        for (BleSession.State state : states) {
            if (session.sessionState() == state) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Enables notifications locally and then writes the configuration descriptor. The outcome
     * arrives later in onDescriptorWrite. The immediate result of writeDescriptor is only logged.
     */
    private void subscribeNotification(final UUID uuid, final GattService service) {
        BluetoothGattCharacteristic readerCharacteristic =
                service.getService(currentServiceUuid()).getCharacteristic(uuid);

        if (readerCharacteristic == null) {
            throw new BleSessionException("Could not find notify characteristic " + uuid);
        }
        LOGGER.debug("Enabling characteristic notifications for " + uuid);
        service.setCharacteristicNotification(readerCharacteristic, true);

        BluetoothGattDescriptor descriptor = readerCharacteristic
                .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        LOGGER.debug("Writing descriptor for characteristic: " + descriptor.getCharacteristic().getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean success = service.writeDescriptor(descriptor);
        LOGGER.debug("Write success ? " + success);
    }

    private void verifyGattSuccess(final int status, final String operation) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new BleSessionException(
                    "Callback for " + operation + " reported with gatt failure status: " + status + ", closing session!");
        }
    }

    /**
     * The message marks the callback as ignored, and the extra false argument is passed to
     * BleSessionException unchanged.
     */
    private void verifySessionState(final String operation, final BleSession.State... expectedStates) {
        if (!stateMatchesExpected(expectedStates)) {
            throw new BleSessionException(
                    operation + " callback received in unexpected session state: " + session.sessionState() + ", ignoring!", false);
        }
    }

    @Override
    public void close() {
        timingMonitor.close();
    }

    @Override
    public void onCharacteristicChanged(final GattService gattService, final byte[] value, final UUID characteristic) {
        verifySessionState("characteristic changed", BleSession.State.RECEIVE, BleSession.State.TRANSMIT);
        this.gattService = gattService;
        if (currentCharacteristicUuid().equals(characteristic)) {
            session.logEvent("Characteristic notify, value: " + ProtocolV1Impl.rightPadFragment(HexUtils.toHex(value)));
            ProtocolV1Fragment fragment = ProtocolV1Fragment.parseFragment(value);
            if (fragment.isEndOfTransaction()) {
                LOGGER.debug("End of transaction received, body: {}", HexUtils.toHex(fragment.body()));
                // The APDU timer is cancelled before the disconnect so it cannot fire afterwards.
                // The first body byte is handed on as the reader's result code.
                timingMonitor.cancelApduTimer();
                session.disconnect(gattService.getBluetoothGatt(), BleSession.State.CLOSE_REQUESTED_BY_READER, fragment.body()[0]);
            } else {
                // Cancels both timers before the fragment is buffered, so the expectFragment call
                // below will not find a fragment timer still running.
                timingMonitor.fragmentReceived();
                receiveBuffer.fragmentReceived(fragment);
                if (receiveBuffer.isFullApduReceived()) {
                    // The state switches to TRANSMIT before the first write, so the write
                    // callbacks pass their state check.
                    session.setState(BleSession.State.TRANSMIT);
                    byte[] responseApdu = sendSeosApdu(ApduCommand.parse(receiveBuffer.processApduAndResetBuffer()));
                    transmitBuffer.prepareNextApdu(responseApdu);
                    // Only the first response fragment is written here. onCharacteristicWrite
                    // sends each remaining one after the previous write is reported.
                    writeToCharacteristic(transmitBuffer.nextFragment());
                } else {
                    timingMonitor.expectFragment(this, receiveBuffer.fragmentCount(), gattService.getBluetoothGatt());
                    LOGGER.debug("APDU not complete, waiting for more fragments");
                }
            }
        } else {
            LOGGER.warn("Unexpected characteristic changed " + characteristic + ", value: " + HexUtils.toHex(value) + ", ignoring!");
        }
    }

    /**
     * Each successful write report sends the next fragment. For example, a 45-byte response takes
     * three writes, and after the third report the state becomes RECEIVE and the APDU timer
     * starts.
     */
    @Override
    public void onCharacteristicWrite(final GattService gattService, final byte[] value, final UUID characteristic, final int status) {
        verifyGattSuccess(status, "characteristic write");
        verifySessionState("characteristic write", BleSession.State.TRANSMIT, BleSession.State.RECEIVE);
        this.gattService = gattService;
        LOGGER.debug("on characteristic write, status: " + status + ", value: " + HexUtils.toHex(value));
        if (currentCharacteristicUuid().equals(characteristic)) {
            if (transmitBuffer.allFragmentsSent()) {
                LOGGER.debug("All chunks sent to lock, waiting for a response");
                session.setState(BleSession.State.RECEIVE);
                timingMonitor.expectApdu(this, gattService.getBluetoothGatt());
            } else {
                writeToCharacteristic(transmitBuffer.nextFragment());
            }
        } else {
            LOGGER.warn("Unexpected write to characteristic: " + characteristic);
        }
    }

    @Override
    public void onConnectionStateChange(final GattService gattService, final int status, final int newState) {
        // Unlike the other callbacks, this one stores gattService before the status check.
        this.gattService = gattService;
        verifyGattSuccess(status, "connection state changed");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            verifySessionState("connection state changed", BleSession.State.INITIALIZED, BleSession.State.RECONNECTING);
            session.logEvent("Connected to device: " + gattService.getDeviceAddress());
            if (gattService.discoverServices()) {
                session.setState(BleSession.State.DISCOVERING);
                session.logEvent("Discovering services");
            } else {
                throw new BleSessionException("Start discover services failed", true);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            LOGGER.debug("BLE connection state changed to DISCONNECTED");
            // Disconnects in these states are expected and just close the session. Otherwise one
            // reconnect is tried, and only before Seos communication started. After a reconnect,
            // or once Seos communication started, any unexpected disconnect throws.
            if (stateMatchesExpected(
                    BleSession.State.DISCONNECTED,
                    BleSession.State.ERROR,
                    BleSession.State.ERROR_INVALID_SERVICE,
                    BleSession.State.CLOSE_REQUESTED_BY_READER)) {
                session.close(gattService, false);
            } else if (reconnectPerformed || session.isSeosConnected()) {
                throw new BleSessionException("Unexpected disconnect during BLE session, session state: " + session.sessionState());
            } else if (!session.isSeosConnected()) {
                LOGGER.warn("Unexpected disconnect before Seos communication started, reconnecting...");
                // Switching to RECONNECTING lets the next STATE_CONNECTED event pass
                // verifySessionState.
                session.setState(BleSession.State.RECONNECTING);
                reconnectPerformed = true;
                gattService.connect();
            }
        } else {
            LOGGER.warn("Unknown GATT connection state: " + newState);
        }
    }

    @Override
    public void onDescriptorWrite(final GattService gattService, final UUID characteristic, final int status) {
        verifyGattSuccess(status, "descriptor write");
        verifySessionState("descriptor write", BleSession.State.SUBSCRIBING);
        this.gattService = gattService;
        session.logEvent("Subscribed to characteristic " + characteristic);
        if (currentCharacteristicUuid().equals(characteristic)) {
            session.setState(BleSession.State.RECEIVE);
        }
    }

    @Override
    public void onServicesDiscovered(final GattService gattService, final int status) {
        verifyGattSuccess(status, "services discovered");
        verifySessionState("services discovered", BleSession.State.DISCOVERING);
        this.gattService = gattService;
        session.logEvent("Services discovered for device " + gattService.getDeviceAddress());

        BluetoothGattService service = null;
        Map.Entry<Integer, ScanConfiguration.UuidPair> next;

        // The first map entry whose service the device exposes wins, and its key becomes
        // currentLockServiceCode for all later UUID lookups.
        Iterator<Map.Entry<Integer, ScanConfiguration.UuidPair>> iterator = lockServiceUuids.entrySet().iterator();
        while (iterator.hasNext()) {
            next = iterator.next();
            service = gattService.getService(next.getValue().getServiceUuid());
            if (service != null) {
                currentLockServiceCode = next.getKey();
                break;
            }
        }

        if (service == null) {
            // Both lookup failures here use the same four-argument exception form.
            throw new BleSessionException("Could not find expected service", true, null, true);
        }
        characteristic = service.getCharacteristic(currentCharacteristicUuid());

        if (characteristic == null) {
            throw new BleSessionException("Could not find characteristic", true, null, true);
        }

        // Fragments are written with the no-response write type.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        startCharacteristicsSubscription(gattService);
    }

    /**
     * ProtocolTimer calls this on the monitor's thread. It disconnects with ERROR and code -1, the
     * same value ReaderSessionResultCode uses for UNDEFINED.
     */
    public void timerExpired(final BluetoothGatt gatt) {
        session.disconnect(gatt, BleSession.State.ERROR, (byte) -1);
    }

    /**
     * Needs characteristic and gattService to be set by earlier callbacks. The exception is thrown
     * when the write cannot be started.
     */
    void writeToCharacteristic(final ProtocolV1Fragment fragment) {
        characteristic.setValue(fragment.toBytes());
        if (gattService.writeCharacteristic(characteristic)) {
            session.logEvent("Characteristic write,  value: " + rightPadFragment(HexUtils.toHex(fragment.toBytes())));
        } else {
            throw new BleSessionException("Failed to write to characteristic, fragment: " + fragment, true);
        }
    }
}
