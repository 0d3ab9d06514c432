/*
 * Scan results arrive at onScanResult and are posted to the service thread, where
 * ScanResultMonitor turns them into an OpeningResult. An OPEN result with no active session goes
 * to openSession, which stops scanning and connects GATT with a new BleSession as the callback.
 * sessionClosed, also posted to that thread, clears the session, reports it and resumes scanning
 * if the stored state still says so.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.EventManagerFactory;
import com.assaabloy.mobilekeys.api.internal.util.UnlockEventReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BLE door-opening service. It scans for the configured lock readers, hands each scan to the
 * opening triggers, and runs one reader session at a time for the first trigger that asks to open.
 * All scan results and session callbacks are handled on the service thread. Whether it should be
 * scanning is kept in a store, so a service the system restarts scans again with
 * {@link #serviceRestarted()}.
 */
public abstract class BleScanService extends Service implements ScanResultCallback, BleSessionListener, BleSessionMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleScanService.class);

    /**
     * Created in onCreate and quit in onDestroy; its handler is passed to the scan manager and to
     * every BleSession.
     */
    private HandlerThread serviceThread;
    private Handler serviceThreadHandler;
    private ScanManager scanManager;
    private ScanResultMonitor scanResultMonitor;
    private ServiceStateStore stateStore;
    private ScanConfiguration scanConfiguration;
    /**
     * Null while idle. It is set only in openSession and cleared only by the task that
     * sessionClosed posts, which keeps at most one session open.
     */
    private BleSession activeSession;
    /**
     * Wall-clock start of the current session; sessionClosed reports the difference. For example,
     * a session opened at 10,000 ms and closed at 12,500 ms reports 2,500 ms.
     */
    private long sessionStart;

    /**
     * Whether this reader may be opened now.
     */
    public abstract boolean allowReaderOpening(Reader reader, OpeningType openingType);

    public abstract MobileKeys getMobileKeysApi();

    public abstract ReaderConnectionListener getReaderConnectionListener();

    /**
     * The configuration to scan with after the system restarted a service that was scanning.
     */
    protected abstract ScanConfiguration serviceRestarted();

    @Override
    public void onCreate() {
        super.onCreate();
        serviceThread = new HandlerThread("BLE service");
        serviceThread.start();
        serviceThreadHandler = new Handler(serviceThread.getLooper());
        scanResultMonitor = new ScanResultMonitor();
        // Only the Lollipop scan manager is also registered as a reader-proximity listener of the
        // monitor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanManagerLollipopImpl lollipopScanManager = new ScanManagerLollipopImpl(this, serviceThreadHandler, this);
            scanResultMonitor.addReaderProximityListener(lollipopScanManager);
            scanManager = lollipopScanManager;
        } else {
            scanManager = new ScanManagerJellyBeanImpl(this, serviceThreadHandler, this);
        }
        stateStore = new ServiceStateStore(this);
        // True means the last saved state was scanning. startScanning saves true, stopScanning
        // saves false and onDestroy leaves the flag alone, so a service the system recreates
        // resumes scanning.
        if (stateStore.loadScanState()) {
            LOGGER.debug("Service restarted while scanning");
            startScanning(serviceRestarted());
        }
    }

    @Override
    public void onDestroy() {
        // Stops the source of scan results before shutting down the monitor and the thread those
        // results are posted to.
        scanManager.requestStopScan();
        scanResultMonitor.shutdown();
        serviceThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startScanning(ScanConfiguration scanConfiguration) {
        this.scanConfiguration = scanConfiguration;
        // Saving the flag first lets onCreate and sessionClosed resume scanning later; they reuse
        // the stored configuration.
        stateStore.saveScanState(true);
        scanResultMonitor.scanningStarted(scanConfiguration);
        scanManager.requestStartScan(this, scanConfiguration, 0L);
    }

    public void stopScanning() {
        // Clearing the flag first also stops a session that closes later from restarting the scan,
        // because sessionClosed checks this flag.
        stateStore.saveScanState(false);
        scanManager.requestStopScan();
        scanResultMonitor.scanningStopped();
    }

    @Override
    public void onScanResult(final ScanRecord record) {
        // Posting keeps the monitor and activeSession on the service thread. Results seen during a
        // session still reach the monitor, but they cannot open a second session.
        serviceThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                OpeningResult result = scanResultMonitor.deviceScanned(record);
                if (result.action() != OpeningResult.OpeningAction.NONE && activeSession == null) {
                    openSession(result);
                }
            }
        });
    }

    private void openSession(OpeningResult result) {
        Reader reader = result.reader();
        OpeningType openingType = result.openingType();
        if (!allowReaderOpening(reader, openingType)) {
            return;
        }
        BluetoothDevice device = scanResultMonitor.getScannedDevice(reader);
        ReaderConnectionListener listener = getReaderConnectionListener();
        try {
            // The session is built before scanning stops. If its constructor throws, scanning
            // keeps running, activeSession stays null and the catch only notifies the listener.
            BleSession session = new BleSession(getMobileKeysApi(), this, serviceThreadHandler, result.action(), reader,
                    scanConfiguration, openingType);
            // No scanning while connected; sessionClosed starts it again.
            scanManager.requestStopScan();
            activeSession = session;
            sessionStart = System.currentTimeMillis();
            if (listener != null) {
                listener.onReaderConnectionOpened(reader, openingType);
            }
            // autoConnect false asks for a direct connection. The session is the GATT callback, so
            // connection events go to it.
            BluetoothGatt gatt = device.connectGatt(this, false, session);
            session.monitorConnectionAttempt(gatt);
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to open reader session", e);
            if (listener != null) {
                listener.onReaderConnectionFailed(reader, openingType, OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED);
            }
            // Reached only when the failure came after activeSession was set; the session is
            // closed so it does not keep holding the slot.
            if (activeSession != null) {
                activeSession.close(null, false);
            }
        }
    }

    @Override
    public void sessionClosed(final Reader reader, final OpeningStatus openingStatus, final BleSession.State lastInternalState,
                              final OpeningType openingType) {
        // Clears activeSession first so the next OPEN result can connect. It then notifies the
        // monitor, the event reporter and the listener, and restarts scanning only if stopScanning
        // was not called meanwhile.
        serviceThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                activeSession = null;
                scanResultMonitor.readerSessionFinished(reader.address(), openingStatus, openingType);
                eventReporter().bleSessionFinished(reader, openingStatus, openingType, blePhase(lastInternalState),
                        System.currentTimeMillis() - sessionStart);
                ReaderConnectionListener listener = getReaderConnectionListener();
                if (listener != null) {
                    listener.onReaderConnectionClosed(reader, openingStatus);
                }
                if (stateStore.loadScanState()) {
                    scanManager.requestStartScan(BleScanService.this, scanConfiguration, 0L);
                }
            }
        });
    }

    @Override
    public boolean hasActiveBleSession() {
        return activeSession != null;
    }

    /**
     * Builds a new reporter on each call. Its event manager is null when the API does not
     * implement EventManagerFactory.
     */
    private UnlockEventReporter eventReporter() {
        MobileKeys mobileKeys = getMobileKeysApi();
        return new UnlockEventReporter(mobileKeys instanceof EventManagerFactory
                ? ((EventManagerFactory) mobileKeys).eventManager() : null);
    }

    /**
     * Maps the state a session ended in to the phase it stopped in; for example, SUBSCRIBING gives
     * SUBSCRIBE_TO_SERVICE. A null state or an unlisted state gives UNKNOWN.
     */
    private static UnlockEventReporter.BlePhase blePhase(BleSession.State state) {
        if (state == null) {
            return UnlockEventReporter.BlePhase.UNKNOWN;
        }
        switch (state) {
            case INITIALIZED:
            case RECONNECTING:
                return UnlockEventReporter.BlePhase.CONNECT;
            case CONNECTED:
            case DISCOVERING:
                return UnlockEventReporter.BlePhase.SERVICE_DISCOVERY;
            case SUBSCRIBING:
                return UnlockEventReporter.BlePhase.SUBSCRIBE_TO_SERVICE;
            case RECEIVE:
            case TRANSMIT:
            case CLOSE_REQUESTED_BY_READER:
                return UnlockEventReporter.BlePhase.DATA_TRANSFER;
            default:
                return UnlockEventReporter.BlePhase.UNKNOWN;
        }
    }
}
