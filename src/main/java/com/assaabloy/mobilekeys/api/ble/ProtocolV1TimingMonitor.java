/*
 * Runs its own HandlerThread looper and schedules timeouts on it as delayed Runnables. The APDU
 * timer covers the wait for the reader's next command. The fragment timer covers the wait for the
 * rest of a split APDU. When a timer fires, it calls timerExpired on the protocol from this
 * thread. A timer that is null or cancelled allows a new one to be scheduled. One still pending
 * throws, and one that already fired also still counts as running, because only cancellation
 * clears it.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolV1TimingMonitor extends HandlerThread {
    private static final String APDU_TIMER_TYPE = "APDU timer";
    private static final String FRAGMENT_TIMER_TYPE = "Fragment timer";
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolV1TimingMonitor.class);

    /**
     * Both timeouts are in milliseconds, as passed to postDelayed.
     */
    private final int fragmentTimerTimeout;
    private final int apduTimerTimeout;
    private final Handler handler;

    private ProtocolTimer apduTimer;
    private ProtocolTimer fragmentTimer;

    public ProtocolV1TimingMonitor(final int fragmentTimerTimeout, final int apduTimerTimeout) {
        super("BLEProtocolTimingMonitor");
        this.fragmentTimerTimeout = fragmentTimerTimeout;
        this.apduTimerTimeout = apduTimerTimeout;
        // The thread must be started first. getLooper returns no looper for a thread that has not
        // started.
        start();
        handler = new Handler(getLooper());
    }

    /**
     * The synchronized methods keep the check-then-schedule and cancel steps on the timer fields
     * from interleaving.
     */
    public synchronized void cancelApduTimer() {
        if (apduTimer != null && !apduTimer.isCanceled()) {
            LOGGER.debug("Removing callback for APDU timer: {}", apduTimer.hashCode());
            handler.removeCallbacks(apduTimer);
            apduTimer.cancel();
        }
    }

    public void close() {
        LOGGER.debug("Closing timing monitor, all pending timers canceled");
        // HandlerThread.quit drops all queued messages, so pending timers never fire.
        quit();
    }

    public synchronized void expectApdu(final ProtocolV1Impl protocol, final BluetoothGatt gatt) {
        if (apduTimer != null && !apduTimer.isCanceled()) {
            throw new BleSessionException("APDU timer already running", true);
        }
        apduTimer = new ProtocolTimer(protocol, APDU_TIMER_TYPE, gatt);
        LOGGER.debug("Scheduling apdu timer {}", apduTimer.hashCode());
        handler.postDelayed(apduTimer, apduTimerTimeout);
    }

    public synchronized void expectFragment(final ProtocolV1Impl protocol, final int fragmentCount, final BluetoothGatt gatt) {
        if (fragmentTimer != null && !fragmentTimer.isCanceled()) {
            throw new BleSessionException("Fragment timer already running", true);
        }
        fragmentTimer = new ProtocolTimer(protocol, FRAGMENT_TIMER_TYPE, gatt);
        LOGGER.debug("Scheduling fragment timer {} for fragment count: {}", fragmentTimer.hashCode(), fragmentCount);
        handler.postDelayed(fragmentTimer, fragmentTimerTimeout);
    }

    /**
     * Receiving any fragment cancels both the APDU timer and the fragment timer.
     */
    public synchronized void fragmentReceived() {
        cancelApduTimer();
        if (fragmentTimer != null && !fragmentTimer.isCanceled()) {
            LOGGER.debug("Removing callback for fragment timer: {}", fragmentTimer.hashCode());
            handler.removeCallbacks(fragmentTimer);
            fragmentTimer.cancel();
        }
    }

    private static final class ProtocolTimer implements Runnable {
        private final ProtocolV1Impl protocol;
        private final String type;
        private final BluetoothGatt gatt;

        private boolean canceled = false;

        ProtocolTimer(final ProtocolV1Impl protocol, final String type, final BluetoothGatt gatt) {
            this.protocol = protocol;
            this.type = type;
            this.gatt = gatt;
        }

        public void cancel() {
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void run() {
            LOGGER.warn("Protocol timer {} expired, type: {}", hashCode(), type);
            protocol.timerExpired(gatt);
        }
    }
}
