/*
 * Drives the RECO beacon manager to watch one fixed venue region plus a persisted set of info
 * regions, and turns its monitoring and ranging events into BeaconRegionListener calls. bind()
 * connects to the scanning service, and monitoring begins only in onServiceConnect, which reloads
 * the saved regions from RegionListStore. Being inside the venue starts ranging; ranging then
 * reports the first beacon seen and stops. Info regions are ranged on entry and reported once each
 * through marks in SdkPrefs, which are cleared on exit or unbind(). updateRegions reconciles the
 * live and stored region sets with a new list.
 */
package com.vellatra.recointelligence.beacon;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.vellatra.recointelligence.RecoConstants;
import com.vellatra.recointelligence.model.BeaconRegionInfo;
import com.vellatra.recointelligence.jni.RINative;
import com.vellatra.recointelligence.util.Logger2;
import com.vellatra.recointelligence.util.RegionListStore;
import com.vellatra.recointelligence.util.SdkPrefs;
import com.vellatra.recosdk.RECOBeacon;
import com.vellatra.recosdk.RECOBeaconManager;
import com.vellatra.recosdk.RECOBeaconRegion;
import com.vellatra.recosdk.RECOBeaconRegionState;
import com.vellatra.recosdk.RECOErrorCode;
import com.vellatra.recosdk.RECOMonitoringListener;
import com.vellatra.recosdk.RECORangingListener;
import com.vellatra.recosdk.RECOServiceConnectListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

public class BeaconRegionMonitor implements RECOMonitoringListener, RECORangingListener, RECOServiceConnectListener {

	private final String tag = this.getClass().getSimpleName();

	private Context context;
	private BeaconRegionListener listener;

	private RECOBeaconManager beaconManager;

	/**
	 * Fixed region that state and ranging callbacks compare against by unique identifier to tell
	 * venue handling from info handling.
	 */
	private RECOBeaconRegion venueRegion;
	/**
	 * Current info regions; updateRegions mirrors them into regionStore, and each service connect
	 * replaces them from it.
	 */
	private HashSet<RECOBeaconRegion> regions;

	private RegionListStore regionStore;
	/**
	 * Holds marks for info regions already reported, so ranging forwards each region only once
	 * until it is exited or unbind() runs.
	 */
	private SdkPrefs sentRegionStore;

	/**
	 * Set in onServiceConnect and cleared by unbind(); makes bind() skip binding again and
	 * unbind() skip the manager unbind when never connected.
	 */
	private boolean serviceConnected;

	public BeaconRegionMonitor(Context _context, BeaconRegionListener _listener) {
		this.context = _context;
		this.listener = _listener;

		this.regions = new HashSet<RECOBeaconRegion>();

		// Runs after context is assigned because the manager is obtained with it.
		this.initBeaconManager();
		this.initVenueRegion();

		this.regionStore = RegionListStore.getInstance(this.context);
		this.sentRegionStore = SdkPrefs.getInstance(this.context);
	}

	/**
	 * Caller must pass a non-empty collection, which didRangeBeaconsInRegion checks first; which
	 * beacon is first depends on the collection's iteration order.
	 */
	private RECOBeacon firstBeacon(Collection<RECOBeacon> recoBeacons) {
		ArrayList beaconList = new ArrayList(recoBeacons);
		return (RECOBeacon) beaconList.get(0);
	}

	private void initBeaconManager() {
		// Test mode writes false into the shared RecoConstants.SCAN_RECO_ONLY flag, otherwise
		// true, before the flag is handed to getInstance.
		boolean testMode = RINative.getInstance().isTestMode();
		if (testMode) {
			RecoConstants.SCAN_RECO_ONLY = false;
		} else {
			RecoConstants.SCAN_RECO_ONLY = true;
		}

		this.beaconManager = RECOBeaconManager.getInstance(context, RecoConstants.SCAN_RECO_ONLY, true);
		this.beaconManager.setMonitoringListener(this);
		this.beaconManager.setRangingListener(this);
		this.beaconManager.setScanPeriod(1000L);
		this.beaconManager.setSleepPeriod(3000L);

		// Devices whose Build.MODEL matches any pattern in DISCONT_MODELS get discontinuous
		// scanning switched on.
		if (this.needsDiscontinuousScan()) {
			Logger2.dw(tag, "Need discontinuous scanning!");
			this.beaconManager.setDiscontinuousScan(true);
		}
	}

	private void startMonitoring2(RECOBeaconRegion region) {
		try {
			beaconManager.startMonitoringForRegion(region);
			Logger2.di(tag, "startMonitoring() region: " + region.getUniqueIdentifier());

		} catch (RemoteException | NullPointerException e) {
			// Errors are printed and swallowed, so updateRegions still adds the region to regions
			// and the store after this returns.
			e.printStackTrace();
		}
	}

	private void stopMonitoring2(RECOBeaconRegion region) {
		try {
			beaconManager.stopMonitoringForRegion(region);
			Logger2.di(tag, "stopMonitoring() region: " + region.getProximityUuid());

		} catch (RemoteException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	private boolean needsDiscontinuousScan() {
		for (String model : RecoConstants.DISCONT_MODELS) {
			// matches() needs the whole model string to fit the regex, not just a part of it; each
			// pattern is compiled anew on every call.
			if (Pattern.compile(model).matcher(Build.MODEL).matches()) {
				return true;
			}
		}
		return false;
	}

	private void initVenueRegion() {
		if (RINative.getInstance().isTestMode()) {
			this.venueRegion = new RECOBeaconRegion("C9138A39-FAB0-4648-B844-592F56B7ACDD", "TEST VENUE REGION");
		} else {
			this.venueRegion = new RECOBeaconRegion("328228AD-CD49-4A58-B7BC-28D8D8A74E34", "VENUE REGION");
		}

		this.venueRegion.setRegionExpirationTimeMillis(10000L);
	}

	private void startRanging(RECOBeaconRegion region) {
		Logger2.di(tag, "startRangingWithRegion(): " + region.getUniqueIdentifier());

		try {
			this.beaconManager.startRangingBeaconsInRegion(region);

		} catch (RemoteException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onServiceConnect after regions has been reloaded from the store.
	 */
	private void startMonitoringRegions2() {
		Logger2.di(tag, "startMonitoringRegions()");

		for (RECOBeaconRegion region: this.regions) {
			this.startMonitoring2(region);
		}
	}

	private void stopRanging(RECOBeaconRegion region) {
		Logger2.di(tag, "stopRangingWithRegion()");

		try {
			this.beaconManager.stopRangingBeaconsInRegion(region);

		} catch (RemoteException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void stopMonitoringRegions2() {
		Logger2.di(tag, "stopMonitoringRegions()");

		for (RECOBeaconRegion region: this.regions) {
			this.stopMonitoring2(region);
		}
	}

	private void startRangingRegions() {
		for (RECOBeaconRegion region: this.regions) {
			this.startRanging(region);
		}
	}

	private void stopRangingRegions() {
		for (RECOBeaconRegion region: this.regions) {
			this.stopRanging(region);
		}
	}

	private void startMonitoringVenue2() {
		Logger2.di(tag, "startMonitoringVenue()");

		try {
			this.beaconManager.startMonitoringForRegion(this.venueRegion);

		} catch (RemoteException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void stopMonitoringVenue2() {
		Logger2.di(tag, "stopMonitoringVenue()");

		try {
			this.beaconManager.stopMonitoringForRegion(this.venueRegion);

		} catch (RemoteException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once onServiceConnect has set serviceConnected, repeat calls do nothing; calls made before
	 * that callback arrives still reach beaconManager.bind.
	 */
	public void bind() {
		if (!this.serviceConnected) {
			Logger2.di(tag, "bind()");

			this.beaconManager.bind(this);
		}
	}

	@Override
	public void didDetermineStateForRegion(RECOBeaconRegionState regionState, RECOBeaconRegion region) {
		Logger2.di(tag, "didDetermineStateForRegion() - " + region.getUniqueIdentifier() + " " + regionState);

		// Regions are told apart by unique identifier only, not by UUID, major or minor.
		if (region.getUniqueIdentifier().equals(this.venueRegion.getUniqueIdentifier())) {
			// Venue
			if (regionState == RECOBeaconRegionState.RECOBeaconRegionInside) {
				// On entering the venue, ranging of every info region stops and only the venue is
				// ranged, so the next ranging result reports the venue beacon.
				this.stopRangingRegions();
				this.startRanging(region);
			}

		} else {
			// Info
			if (regionState == RECOBeaconRegionState.RECOBeaconRegionInside) {
				// Inside
				this.startRanging(region);

				// Ranging was started just above so a later ranging result can report this region
				// through onFoundInfoRegion; the entry itself is reported now.
				this.listener.didEnterRegion(new BeaconRegionInfo(region));

			} else if (regionState == RECOBeaconRegionState.RECOBeaconRegionOutside) {
				// Outside
				this.sentRegionStore.removeSentRegionValue(new BeaconRegionInfo(region));

				// The sent mark is dropped before the exit is reported, so a later re-entry is
				// reported again through onFoundInfoRegion.
				this.listener.didExitRegion(new BeaconRegionInfo(region));
			}
		}
	}

	/**
	 * Enter and exit are handled in didDetermineStateForRegion; this override and didExitRegion
	 * only log.
	 */
	@Override
	public void didEnterRegion(RECOBeaconRegion region, Collection<RECOBeacon> recoBeacons) {
		// don't use this
		Logger2.di(tag, "didEnterRegion() - " + region.getUniqueIdentifier());
	}

	@Override
	public void didExitRegion(RECOBeaconRegion region) {
		// don't use this
		Logger2.di(tag, "didExitRegion() - " + region.getUniqueIdentifier());
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<RECOBeacon> recoBeacons, RECOBeaconRegion region) {
		Logger2.di(tag, "didRangeBeaconsInRegion(): " + region.getUniqueIdentifier());

		// Empty results are ignored, so firstBeacon is never handed an empty collection.
		if (region == null || recoBeacons.size() == 0) {
			return;
		}

		RECOBeacon beacon = this.firstBeacon(recoBeacons);

		// Venue ranging stops on the first non-empty result, and the listener gets a venue built
		// from that beacon and the region's identifier; it starts again on the next inside state.
		if (region.getUniqueIdentifier().equals(this.venueRegion.getUniqueIdentifier())) {
			// Venue
			this.stopRanging(region);

			BeaconRegionInfo venueRegion = new BeaconRegionInfo(beacon, region.getUniqueIdentifier());

			this.listener.onFoundVenueRegion(venueRegion);

		} else {
			// Info
			BeaconRegionInfo regionInfo = new BeaconRegionInfo(region);

			// The mark is written before the listener call, so later results for the same region
			// only log "Already sent" until the mark is removed on exit or unbind().
			if (!this.sentRegionStore.isAlreadySentRegion(regionInfo)) {
				this.sentRegionStore.setSentRegionValue(regionInfo);
				this.listener.onFoundInfoRegion(regionInfo);
				
			} else {
				Logger2.di(tag, "Already sent");
			}
		}
	}

	@Override
	public void didStartMonitoringForRegion(RECOBeaconRegion region) {
		Logger2.di(tag, "didStartMonitoringForRegion() - " + region.getUniqueIdentifier());
	}

	/**
	 * Matches on proximity UUID, major and minor, with a null major or minor treated as -1. For
	 * example, a region with no major matches a BeaconRegionInfo whose major is -1. Values are
	 * cast to short before comparing, and the UUID check uses equals, so it is case-sensitive.
	 * Returns null when nothing matches.
	 */
	public RECOBeaconRegion findSameRecoBeaconRegion(BeaconRegionInfo regionInfo) {
		for (RECOBeaconRegion region: this.regions) {
			String proximityUuid = region.getProximityUuid();
			short major = region.getMajor() == null ? (short) -1 : (short) region.getMajor().intValue();
			short minor = region.getMinor() == null ? (short) -1 : (short) region.getMinor().intValue();

			if (proximityUuid.equals(regionInfo.getUUID()) && major == regionInfo.getMajor() && minor == regionInfo.getMinor()) {
				return region;
			}
		}

		return null;
	}

	public int getNumRegions() {
		return this.regions.size();
	}

	@Override
	public void monitoringDidFailForRegion(RECOBeaconRegion region, RECOErrorCode recoErrorCode) {
		Logger2.e(tag, "monitoringDidFailForRegion() " + recoErrorCode);
	}

	@Override
	public void onServiceConnect() {
		Logger2.di(tag, "onServiceConnect()");

		// Set first, so a bind() arriving during this setup is ignored.
		this.serviceConnected = true;

		// regions is emptied and refilled from the store, so each connect starts from the
		// persisted list rather than the in-memory one.
		if (!this.regions.isEmpty()) {
			this.regions.clear();
		}

		HashSet<RECOBeaconRegion> list = this.regionStore.loadPreviousRegions();
		this.regions.addAll(list);

		// Only monitoring starts here; ranging waits for an inside state or for updateRegions.
		this.startMonitoringVenue2();
		this.startMonitoringRegions2();
	}

	@Override
	public void onServiceFail(RECOErrorCode recoErrorCode) {
		Logger2.e(tag, "onServiceFail(): " + recoErrorCode);
	}

	@Override
	public void rangingBeaconsDidFailForRegion(RECOBeaconRegion region, RECOErrorCode recoErrorCode) {
		Logger2.e(tag, "rangingBeaconsDidFailForRegion(): " + recoErrorCode);
	}

	public void unbind() {
		Logger2.di(tag, "unbind()");

		this.stopMonitoringVenue2();
		this.stopMonitoringRegions2();
		this.stopRangingRegions();

		// With the marks cleared, every info region is reported again after the next bind.
		this.sentRegionStore.clearSentRegionValues();

		if (this.serviceConnected) {
			try {
				Logger2.di(tag, "RECOBeaconManager: unbind()");
				this.beaconManager.unbind();
			} catch (RemoteException e) {
				Logger2.e(tag, "unbind(): " + e);
			}

			// Reset even when unbind threw, so the next bind() binds again.
			this.serviceConnected = false;
		}
	}

	/**
	 * Regions found by findSameRecoBeaconRegion are kept untouched, current regions missing from
	 * the input are stopped and dropped from memory and the store, and new ones are started and
	 * saved. For example, current {A, B} and input {B, C} stops A, keeps B and starts C. Ranging
	 * then restarts for the whole updated set.
	 */
	public void updateRegions(Collection<BeaconRegionInfo> regionInfos) {
		Logger2.di(tag, "updateRegions()");

		// Begins as a copy of every current region; each match below is struck off, leaving only
		// the regions absent from the input.
		HashSet<RECOBeaconRegion> regionsToRemove = new HashSet<RECOBeaconRegion>(this.regions);
		HashSet<RECOBeaconRegion> regionsToAdd = new HashSet<RECOBeaconRegion>();

		for (BeaconRegionInfo regionInfo : regionInfos) {
			RECOBeaconRegion existedRegion = findSameRecoBeaconRegion(regionInfo);
			if (existedRegion != null) {
				// Just keep existing one
				regionsToRemove.remove(existedRegion);
			} else {
				// Add only when not exists in the current list
				regionsToAdd.add(regionInfo.toRECOBeaconRegion());
			}
		}

		for (RECOBeaconRegion region: regionsToRemove) {
			this.stopMonitoring2(region);
			this.regions.remove(region);
			this.regionStore.removeRegion(region);
		}

		for (RECOBeaconRegion region: regionsToAdd) {
			this.startMonitoring2(region);
			this.regions.add(region);
			this.regionStore.saveRegion(region);
		}

		// Ranging starts for all regions, kept ones included, whether or not the device is inside
		// them.
		this.startRangingRegions();
	}

}
