/*
 * Runs one Bluetooth LE connection to a reader and bridges it to a reader session opened through
 * MobileKeys. The platform delivers GATT callbacks on its own thread; each one is wrapped in a
 * BleCallbackRunnable and posted to the service-thread Handler. That runnable records a heartbeat
 * with BleSessionHeartbeatMonitor and then passes the event to the V1 protocol object. The
 * protocol in turn calls connectSeos, sendSeosData, setState and disconnect. disconnect only asks
 * the link to drop, while close (reached directly or from the heartbeat monitor) tears everything
 * down and notifies the BleSessionListener. The mutable state field is shared by all of these
 * paths and is the guard that stops late callbacks from reopening a finished session.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.SoftAidTranslator;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class BleSession extends BluetoothGattCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleSession.class);

    /**
     * Sentinel for "the reader sent no close code". It is the default for readerDisconnectCode and
     * is passed on every error disconnect.
     */
    static final byte NO_READER_CODE = -1;

    /**
     * State the session was in when disconnect() was called, handed to the listener as the last
     * internal state. It stays null when close() is reached without a prior disconnect(), for
     * example on a heartbeat timeout.
     */
    private State disconnectState;
    private final Reader reader;
    /**
     * Replaced by INITIALIZED in the constructor, so only a constructor that throws early leaves
     * this default unused.
     */
    private State state = State.DISCONNECTED;
    private final BleProtocol protocol;
    private final BleSessionListener sessionListener;
    private ReaderSession readerSession;
    private final MobileKeys mobileKeysApi;
    private final Handler serviceThreadHandler;
    private final BleCommunicationTimeMonitor timeMonitor;
    private BleSessionHeartbeatMonitor heartbeatMonitor;
    /**
     * Read by getOpeningStatus only while state is CLOSE_REQUESTED_BY_READER; in every other state
     * it is ignored.
     */
    private byte readerDisconnectCode = NO_READER_CODE;
    private OpeningResult.OpeningAction openingAction;
    private OpeningType openingType;

    public BleSession(MobileKeys mobileKeysApi, BleSessionListener sessionListener, Handler serviceThreadHandler,
                      OpeningResult.OpeningAction openingAction, Reader reader, ScanConfiguration config, OpeningType openingType) {

        // A session needs something to do, so the NONE action is rejected before any field or
        // thread is created.
        if(openingAction == OpeningResult.OpeningAction.NONE) {
            throw new IllegalStateException("Session created with scan action: NONE");
        }

        this.state = State.INITIALIZED;
        this.mobileKeysApi = mobileKeysApi;
        this.sessionListener = sessionListener;
        this.serviceThreadHandler = serviceThreadHandler;
        this.openingAction = openingAction;
        this.reader = reader;
        this.openingType = openingType;

        ReaderConnectionParams readerConnectionParams;
        readerConnectionParams = config.getReaderConnectionParams();

        // Any version other than V1 throws here, before the heartbeat monitor and its thread
        // exist.
        if(reader.protocolVersion() == BleProtocol.Version.V1 ) {
            protocol = new ProtocolV1Impl(this, new ProtocolV1TransmitBuffer(), new ProtocolV1ReceiveBuffer(),
                    new ProtocolV1TimingMonitor(readerConnectionParams.getApduFragmentTimeout(), readerConnectionParams.getApduTimeout()), config);
        } else {
            throw new IllegalArgumentException("Protocol version not supported: "+reader.protocolVersion());
        }
        timeMonitor = new BleCommunicationTimeMonitor(reader);

        timeMonitor.logEvent(hashCode(), "Connecting to device : "+reader.address()+" action: "+openingAction);

        // The monitor starts its thread and its timeout clock now, so the connection timeout
        // counts from session creation.
        heartbeatMonitor = new BleSessionHeartbeatMonitor(this, readerConnectionParams);

        LOGGER.debug("BLE session initialized");
    }

    /**
     * Closing failures are logged and swallowed so that close() can still close the protocol and
     * notify the listener. A readback is scheduled only after a successful close of an existing
     * session.
     */
    private void disconnectSeos() {
        try {
            if(readerSession != null) {
                readerSession.close();
                mobileKeysApi.scheduleReadback();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Seos session failed to close, BLE session: "+ hashCode(), e);
        }
    }

    /**
     * Precedence runs as follows: a timeout wins, then a reader-requested close mapped from the
     * reader's code, and anything else counts as a communication failure. For example, a forced
     * close with disconnectedOnTimeout true yields TIMED_OUT even when state is
     * CLOSE_REQUESTED_BY_READER.
     */
    private static OpeningStatus getOpeningStatus(State state, boolean disconnectedOnTimeout, byte closeCode) {
        if (disconnectedOnTimeout) {
            return OpeningStatus.TIMED_OUT;
        } else if(state == State.CLOSE_REQUESTED_BY_READER) {
            ReaderSessionResultCode finalReaderSessionResultCode = ReaderSessionResultCode.parseCode(closeCode);
            return finalReaderSessionResultCode.statusMapping();
        } else {
            return OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED;
        }
    }

    /**
     * Stops the heartbeat first so the monitor cannot force a second close while this one runs.
     * Each step runs even when the Seos session is missing. A session that is already closed (a late
     * disconnect after a heartbeat timeout) is not closed again.
     */
    synchronized void close(GattService gatt, boolean disconnectedOnTimeout) {
        // A second call closes only the gatt it was given and neither records status nor notifies
        // the listener again.
        if (state == State.DISCONNECTED) {
            if (gatt != null) {
                gatt.close();
            }
            return;
        }

        if(heartbeatMonitor != null) {
            heartbeatMonitor.stopMonitorSession();
        }

        // Computed before state is overwritten at the end, because the status depends on the state
        // that caused the close.
        OpeningStatus openingStatus = getOpeningStatus(state, disconnectedOnTimeout, readerDisconnectCode);
        timeMonitor.close(hashCode(), openingStatus, openingAction);

        if (gatt != null) {
            gatt.close();
        }

        disconnectSeos();

        protocol.close();

        // Set before the listener call, so any callback still queued sees DISCONNECTED and only
        // closes its own gatt.
        state = State.DISCONNECTED;

        sessionListener.sessionClosed(reader, openingStatus, disconnectState, openingType);
    }

    /**
     * Both checked and runtime failures become a fatal BleSessionException, so the callback
     * runnable that triggered this disconnects the session with State.ERROR.
     */
    void connectSeos() {
        try {
            readerSession = mobileKeysApi.openReaderSession();
            LOGGER.debug("Seos session opened by BLE session: " + hashCode());
        }
        catch (MobileKeysException e) {
            throw new BleSessionException("Failed to connect to Seos: " + e.getMessage(), true, e, false);
        }
        catch (RuntimeException e) {
            throw new BleSessionException("Failed to connect to Seos: " + e.getMessage(), true, e, false);
        }
    }

    /**
     * Only starts a disconnect. The previous state is saved for the listener, the new state
     * decides the opening status later, and gattDisconnected() arms the monitor's disconnect
     * timeout in case no further callback arrives.
     */
    void disconnect(BluetoothGatt bluetoothGatt, State disconnectState, byte disconnectCode) {
        this.disconnectState = this.state;
        this.state = disconnectState;
        this.readerDisconnectCode = disconnectCode;
        bluetoothGatt.disconnect();
        heartbeatMonitor.gattDisconnected();
    }

    boolean isSeosConnected() {
        return readerSession != null && readerSession.isSessionOpen();
    }

    void logEvent(final String eventMessage) {
        timeMonitor.logEvent(hashCode(), eventMessage);
    }

    /**
     * Gives the monitor a gatt before any callback arrives, so a connection timeout can still
     * disconnect and close it.
     */
    public void monitorConnectionAttempt(BluetoothGatt gatt) {
        heartbeatMonitor.connectionAttempt(gatt);
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        // Value and UUID are read here on the callback thread, whereas onCharacteristicWrite reads
        // them later inside the posted runnable.
        final byte[] value = characteristic.getValue();
        final UUID uuid = characteristic.getUuid();

        serviceThreadHandler.post(new BleCallbackRunnable("onCharacteristicChanged", gatt, System.currentTimeMillis()){

            @Override
            void runBle() { protocol.onCharacteristicChanged(new GattServiceImpl(gatt), value, uuid);
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reads, descriptor reads, RSSI and reliable-write results are only logged. They are not
        // posted, so they never reach the protocol and never count as a heartbeat.
        LOGGER.warn("onCharacteristicRead, value: " + HexUtils.toHex(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

        serviceThreadHandler.post(new BleCallbackRunnable("onCharacteristicWrite", gatt, System.currentTimeMillis()){

            @Override
            void runBle() {
                // The write status is forwarded unchanged; the protocol decides what a failed
                // write means.
                protocol.onCharacteristicWrite(new GattServiceImpl(gatt), characteristic.getValue(), characteristic.getUuid(), status);
            }
        });
    }


    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

        serviceThreadHandler.post(new BleCallbackRunnable("onConnectionStateChange", gatt, System.currentTimeMillis()){

            @Override
            public void runBle() {
                // The raw status and newState are passed through; turning them into session states
                // is left to the protocol.
                protocol.onConnectionStateChange(new GattServiceImpl(gatt), status, newState);
            }
        });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LOGGER.warn("onDescriptorRead");
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

        serviceThreadHandler.post(new BleCallbackRunnable("onDescriptorWrite", gatt, System.currentTimeMillis()){

            @Override
            void runBle() {
                protocol.onDescriptorWrite(new GattServiceImpl(gatt), descriptor.getCharacteristic().getUuid(), status);
            }
        });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        LOGGER.warn("onReadRemoteRssi, reader: {}", gatt.getDevice().getAddress());
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LOGGER.warn("onReliableWriteCompleted");
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

        serviceThreadHandler.post(new BleCallbackRunnable("onServicesDiscovered", gatt, System.currentTimeMillis()){
            @Override
            public void runBle() {
                protocol.onServicesDiscovered(new GattServiceImpl(gatt), status);
            }
        });
    }

    /**
     * Precondition: connectSeos must have opened a session that is still open; otherwise a fatal
     * exception disconnects the BLE session.
     */
    byte[] sendSeosData(ApduCommand apduCommand) {
        if (!isSeosConnected()) {
            throw new BleSessionException("No valid Seos session");
        }

        ApduResponse seosResponse;

        if (apduCommand.isSelectAid()) {
            final byte[] softAid = apduCommand.getData();
            final boolean validSoftAid = SoftAidTranslator.isValidSeosAid(softAid);

            // An AID that SoftAidTranslator rejects is answered with FILE_NOT_FOUND directly,
            // without touching the reader session.
            if (!validSoftAid) {
                return StatusWord.FILE_NOT_FOUND.toBytes();
            }

            // Select the default Seos applet, then answer with the requested soft AID.
            final ApduCommand seosSelectCmd = ApduCommandFactory.selectAidCommand(SeosConstants.getSeosAppletAid());
            seosResponse = readerSession.process(seosSelectCmd);

            // If the default select fails, its own error response is returned unchanged.
            if (seosResponse.status() == StatusWord.NO_ERROR) {
                seosResponse = SoftAidTranslator.selectResponseWithCorrectAid(softAid);
            }
        }
        else {
            // Every non-select APDU is passed straight through to the reader session.
            seosResponse = readerSession.process(apduCommand);
        }

        return seosResponse.toBytes();
    }

    State sessionState() {
        return state;
    }

    /**
     * No checks are made. Setting DISCONNECTED here makes a later close() skip teardown and the
     * listener call.
     */
    void setState(State state) {
        this.state = state;
    }

    /**
     * Carries the callback name and post time so each run can log how long it waited in the queue
     * and how long it took.
     */
    private abstract class BleCallbackRunnable implements Runnable {

        private final BluetoothGatt gatt;
        private final long postedTime;
        private final String name;

        protected BleCallbackRunnable(String name, BluetoothGatt gatt, long postedTime) {
            this.name = name;
            this.gatt = gatt;
            this.postedTime = postedTime;
        }

        abstract void runBle();

        @Override
        public void run() {
            try {
                long processStartTime = System.currentTimeMillis();
                LOGGER.debug("{}: Time in queue: {} ms", name, processStartTime - postedTime);
                // The heartbeat is recorded before runBle, so a callback that throws still counts
                // as activity and updates the monitor's gatt.
                heartbeatMonitor.sendHeartbeat(gatt);

                runBle();

                LOGGER.debug("{}: Processing time: {} ms", name, System.currentTimeMillis() - processStartTime);
            } catch (BleSessionException e) {
                // If the session has already closed, a late callback just closes the gatt it came from.
                if (state == State.DISCONNECTED) {
                    LOGGER.warn("{}: Callback received to already disconnected session, closing calling gatt!", name);
                    gatt.close();
                } else if (e.isFatal()) {
                    LOGGER.warn("{}: BLE session failed: " + e.getMessage() + ", disconnecting!", name);
                    // The error state chosen here makes getOpeningStatus report
                    // BLUETOOTH_COMMUNICATION_FAILED, while the listener receives the state the
                    // session had before the disconnect.
                    if (e.invalidServices()) {
                        disconnect(gatt, State.ERROR_INVALID_SERVICE, NO_READER_CODE);
                    } else {
                        disconnect(gatt, State.ERROR, NO_READER_CODE);
                    }
                } else {
                    // A non-fatal exception ends only this callback; the session stays in its
                    // current state.
                    LOGGER.warn("{}: BLE callback interrupted: {}", name, e.getMessage());
                }
            } catch (RuntimeException e) {
                // A malformed fragment or APDU, or a reply too long to fragment, ends the session, not the service thread.
                LOGGER.warn("{}: BLE session failed: {}, disconnecting!", name, e.toString());
                // Once closed, nothing more is done here: the session is not disconnected again
                // and, unlike the BleSessionException path, this gatt is not closed.
                if (state != State.DISCONNECTED) {
                    disconnect(gatt, State.ERROR, NO_READER_CODE);
                }
            }
        }
    }

    /**
     * CLOSE_REQUESTED_BY_READER is the only state whose reader code is mapped to a status, and
     * DISCONNECTED marks a session whose close() has finished.
     */
    enum State {
        INITIALIZED,
        RECONNECTING,
        CONNECTED,
        DISCOVERING,
        SUBSCRIBING,
        RECEIVE,
        TRANSMIT,
        CLOSE_REQUESTED_BY_READER,
        DISCONNECTED,
        ERROR,
        ERROR_INVALID_SERVICE
    }
}
