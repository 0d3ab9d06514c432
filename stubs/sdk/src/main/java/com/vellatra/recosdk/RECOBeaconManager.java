package com.vellatra.recosdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the RECO SDK's beacon manager. Beacons are devices, so nothing is scanned: binding
 * connects at once, started regions are kept (their monitoring start is reported), and a run brings a
 * beacon into range (beaconInRange).
 */
public class RECOBeaconManager {
    private static RECOBeaconManager instance;
    private final Set<RECOBeaconRegion> monitored = new HashSet<>(), ranged = new HashSet<>(), inside = new HashSet<>();
    private RECOMonitoringListener monitoringListener;
    private RECORangingListener rangingListener;

    public static synchronized RECOBeaconManager getInstance(Context context, boolean scanRecoOnly, boolean enableRangingTimeout) {
        // The context and both flags are ignored, and every caller shares one manager; the RECO
        // SDK uses the flags to scan RECO beacons only and to time out ranging.
        if (instance == null) instance = new RECOBeaconManager();
        return instance;
    }

    public void setMonitoringListener(RECOMonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RECORangingListener listener) {
        rangingListener = listener;
    }

    /**
     * Ignored, as this stub never scans; in the RECO SDK this sets how long each Bluetooth scan
     * lasts.
     */
    public void setScanPeriod(long millis) {
    }

    public void setSleepPeriod(long millis) {
    }

    public void setDiscontinuousScan(boolean discontinuous) {
    }

    public void bind(final RECOServiceConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnect();
            }
        });
    }

    public void unbind() throws RemoteException {
        monitored.clear();
        ranged.clear();
        inside.clear();
    }

    public void startMonitoringForRegion(RECOBeaconRegion region) throws RemoteException {
        if (monitored.add(region) && monitoringListener != null) monitoringListener.didStartMonitoringForRegion(region);
    }

    public void stopMonitoringForRegion(RECOBeaconRegion region) throws RemoteException {
        monitored.remove(region);
    }

    public void startRangingBeaconsInRegion(RECOBeaconRegion region) throws RemoteException {
        ranged.add(region);
    }

    public void stopRangingBeaconsInRegion(RECOBeaconRegion region) throws RemoteException {
        ranged.remove(region);
    }

    /** A beacon in range: each monitored region it belongs to is entered (once), each ranged one ranges it. */
    public void beaconInRange(RECOBeacon beacon) {
        for (RECOBeaconRegion region : new ArrayList<>(monitored)) {
            if (holds(region, beacon) && inside.add(region)) {
                monitoringListener.didDetermineStateForRegion(RECOBeaconRegionState.RECOBeaconRegionInside, region);
            }
        }
        for (RECOBeaconRegion region : new ArrayList<>(ranged)) {
            if (holds(region, beacon)) rangingListener.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
    }

    private static boolean holds(RECOBeaconRegion region, RECOBeacon beacon) {
        return region.getProximityUuid().equalsIgnoreCase(beacon.getProximityUuid())
                && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                && (region.getMinor() == null || region.getMinor() == beacon.getMinor());
    }
}
