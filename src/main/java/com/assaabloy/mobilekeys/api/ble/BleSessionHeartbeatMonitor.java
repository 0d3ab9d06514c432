/*
 * Watches one BleSession for inactivity on its own HandlerThread. checkPulse re-posts itself every
 * 500 ms and compares the time since the last heartbeat against the connection timeout until the
 * first callback arrives, and against the idle timeout after that. The first expiry asks the gatt
 * to disconnect; a later expiry, or a disconnect that yields no callback within the disconnect
 * timeout, forces BleSession.close. Heartbeats and the gatt arrive through sendHeartbeat from the
 * session's service thread, and stopMonitorSession, called from close, ends the checks and the
 * thread.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class BleSessionHeartbeatMonitor extends HandlerThread {

    private static final Logger LOGGER = LoggerFactory.getLogger(BleSessionHeartbeatMonitor.class);

    /**
     * Check granularity, so a timeout is noticed up to about 500 ms after it expires.
     */
    private static final int TIMEOUT_CHECK_INTERVAL_MILLIS = 500;

    private final BleSession bleSession;
    private final int sessionTimeoutInterval;
    private final int connectionTimeoutInterval;
    private final int disconnectTimeoutInterval;
    private long lastHeartbeat;
    private BluetoothGatt gattDevice;
    private Handler handler;
    private boolean terminated = false;
    private boolean gattDisconnected = false;
    private boolean connected = false;

    private final Runnable checkPulse = new Runnable() {
        @Override
        public void run() {
            checkPulse();
        }
    };

    public BleSessionHeartbeatMonitor(BleSession bleSession, ReaderConnectionParams readerConnectionParams) {
        super("BLE sessionHeartbeatMonitor");
        // The thread must be running before getLooper() below can return its looper.
        super.start();

        sessionTimeoutInterval = readerConnectionParams.getIdleTimeout();
        connectionTimeoutInterval = readerConnectionParams.getConnectionTimeout();
        disconnectTimeoutInterval = readerConnectionParams.getDisconnectionTimeout();

        LOGGER.debug("Starting heartbeat monitor");
        this.bleSession = bleSession;
        // Before any callback, the connection timeout is measured from this moment.
        this.lastHeartbeat = System.currentTimeMillis();
        handler = new Handler(getLooper());
        handler.postDelayed(checkPulse,TIMEOUT_CHECK_INTERVAL_MILLIS);
    }

    private void checkPulse() {
        LOGGER.debug("Check pulse, connected:{}", connected);

        // Example: connected, idle timeout 5000, last heartbeat at t=1000, check at t=6500. Since
        // 1000 < 1500, the session has timed out.
        if ((lastHeartbeat < System.currentTimeMillis() - getTimeout())) {
            LOGGER.warn("No recent heartbeat detected, session timed out");

            if (gattDevice != null) {
                if ( ! gattDisconnected) {
                    LOGGER.debug("Calling disconnect on gatt device.");
                    // The recheck in 500 ms will still see the old heartbeat unless a callback
                    // (such as the disconnect itself) arrives first and resets it. In that case,
                    // the disconnect-timeout branch below takes over.
                    gattDevice.disconnect();
                    gattDisconnected = true;
                    handler.postDelayed(checkPulse,TIMEOUT_CHECK_INTERVAL_MILLIS);
                } else {
                    // Still silent after the requested disconnect, so the session is closed and
                    // reported as timed out.
                    forceCloseSession(true);
                }
            } else {
                // With no gatt known, there is nothing to disconnect, so the session closes at
                // once with a null gatt.
                forceCloseSession(true);
            }
        } else if (gattDisconnected && lastHeartbeat < System.currentTimeMillis() - disconnectTimeoutInterval) {
            LOGGER.debug("Disconnect attempt did not trigger callback within given DISCONNECT_INTERVAL");
            forceCloseSession(false);
        } else {
            handler.postDelayed(checkPulse, TIMEOUT_CHECK_INTERVAL_MILLIS);
        }
    }

    private void forceCloseSession(boolean disconnectedOnTimeout) {
        if (gattDisconnected) {
            LOGGER.warn("Gatt disconnect did not take effect within a heartbeat, force closing session");
        } else {
            LOGGER.warn("No device connected, notifying session");
        }

        // No re-post follows a forced close; close() stops this monitor.
        bleSession.close(gattDevice != null ? new GattServiceImpl(gattDevice) : null, disconnectedOnTimeout);
    }

    private int getTimeout() {
        // connected flips on the first heartbeat and never flips back, so the idle timeout applies
        // from then on.
        return connected ? sessionTimeoutInterval : connectionTimeoutInterval;
    }

    public void connectionAttempt(BluetoothGatt gatt) {
        setGattDevice(gatt);
    }

    void gattDisconnected() {
        this.gattDisconnected = true;
    }

    void sendHeartbeat(BluetoothGatt gatt) {
        LOGGER.debug("Send heartbeat");
        connected = true;
        setGattDevice(gatt);
        // Every posted session callback lands here, pushing the timeout forward.
        lastHeartbeat = System.currentTimeMillis();
    }

    void setGattDevice(BluetoothGatt gattDevice) {
        this.gattDevice = gattDevice;
    }

    void stopMonitorSession() {
        // The terminated flag makes repeat calls harmless, since a second close can come from the
        // monitor itself.
        if (terminated) {
            LOGGER.warn("Heartbeat monitor already terminated");
            return;
        } else {
            LOGGER.debug("Stopping heartbeat monitor");
            handler.removeCallbacks(checkPulse);
            // quitSafely drops the delayed checks still queued and lets the thread finish once
            // already-due messages are handled.
            quitSafely();
            terminated = true;
        }
    }
}
