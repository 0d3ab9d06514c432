/*
 * Gives the SDK facts about the device and a small persistent store. Read-only facts come straight
 * from Build, the package manager and system services. The access token, last invitation code,
 * per-number sync times, migration flag, HCE flag and properties checksum live in one private
 * SharedPreferences file, and each setter commits synchronously. Constructing an instance moves
 * values left in two older preference files into that file.
 */
package com.assaabloy.mobilekeys.api.internal.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleVersionHelper;
import com.assaabloy.mobilekeys.api.internal.util.FileVersionReader;
import com.assaabloy.mobilekeys.api.internal.util.RootChecker;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDeviceHelper implements DeviceHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(AndroidDeviceHelper.class);
    public static final String USES_HCE = "usesHce";
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String LAST_SYNC_TIME = "lastSyncTime";
    public static final String LAST_INVITATION_CODE = "lastInvitationCode";
    public static final String DEVICE_PROPERTIES = "mobileKeysProperties";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String CHECKSUM = "checksum";
    public static final String GCM = "GCM";
    public static final String PROPERTIES_CHECKSUM = "propertiesChecksum";
    public static final String PROPERTIES_USES_HCE = "propertiesUsesHce";
	private static final String MIGRATION_NEEDED = "migrationNeeded";
	
	private static boolean PREFERENCES_CONSOLIDATED = false;
	
	private final Context context;
	/**
	 * Wall-clock time at construction, so runningForMillis measures how long this instance has
	 * existed, not device uptime, and it shifts if the clock is changed.
	 */
	private long bootTimeMillis;

	public AndroidDeviceHelper(Context context) {
		this.bootTimeMillis = System.currentTimeMillis();
		this.context = context;	
		if (!PREFERENCES_CONSOLIDATED) {
		    consolidatePreferences();
		}
	}
	
	
	
	// migrate old preferences to new file
	private void consolidatePreferences() {
		// An old file is copied only if it holds its key. The value is committed to the new file
		// before the old one is cleared and deleted, so an interruption leaves the value in at
		// least one file.
		if (context.getSharedPreferences("propertiesUsesHce", Context.MODE_PRIVATE).contains(USES_HCE)) {
			getDeviceProperties().edit().putBoolean(USES_HCE, context.getSharedPreferences("propertiesUsesHce", Context.MODE_PRIVATE).getBoolean(USES_HCE, false)).commit();
			context.getSharedPreferences("propertiesUsesHce", Context.MODE_PRIVATE).edit().clear().commit();
			// Clearing empties the stored values, but the XML file itself remains, so it is also
			// removed by path.
			deleteFile("propertiesUsesHce");
		}
		if (context.getSharedPreferences("propertiesChecksum", Context.MODE_PRIVATE).contains(CHECKSUM)) {
			getDeviceProperties().edit().putLong(CHECKSUM, context.getSharedPreferences("propertiesChecksum", Context.MODE_PRIVATE).getLong(CHECKSUM, -1)).commit();
			context.getSharedPreferences("propertiesChecksum", Context.MODE_PRIVATE).edit().clear().commit();
			deleteFile("propertiesChecksum");
		}

	}
	
	private void deleteFile(String fileName) {
		// Assumes the shared_prefs folder sits beside the files folder in the app data directory;
		// a failed delete is only logged.
		String prefsPath = this.context.getFilesDir().getParent() + File.separator + "shared_prefs";
		File prefsFile = new File(prefsPath, fileName + ".xml");
		if (prefsFile.exists()) {
		// old preferences file exists, delete it
		if (!prefsFile.delete()) {
			LOGGER.info("Failed to delete preference file: {}", prefsFile.getAbsolutePath());
		}
		}

	}
	
	private SharedPreferences getDeviceProperties() {
		return this.context.getSharedPreferences(DEVICE_PROPERTIES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Static form for callers that only have a Context; it opens the same file as the instance
	 * method.
	 */
	public static SharedPreferences getDeviceProperties(Context ctx) {
		return ctx.getSharedPreferences(DEVICE_PROPERTIES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Sync times are stored per phone number: hash "ab12" gives the key "ab12_lastSyncTime".
	 */
	private String getLastSyncKey(String hashedPhoneNumber) {
		return hashedPhoneNumber + "_" + LAST_SYNC_TIME;
	}
	
	@Override
	public boolean bleCapability() {
		return BleVersionHelper.supportsBle(context);
	}

	@Override
	public String generateEndpointAccessToken() {
		// A new random UUID replaces any stored token, so the previous one is lost; it is
		// committed before being returned.
		String accessToken = UUID.randomUUID().toString();
		getDeviceProperties().edit().putString(ACCESS_TOKEN, accessToken).commit();
		return accessToken;
	}

	@Override
	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public String getEndpointAccessToken() {
		// Null until a token has been generated.
		return getDeviceProperties().getString(ACCESS_TOKEN, null);
	}

	@Override
	public String getLastInvitationCode() {
		return getDeviceProperties().getString(LAST_INVITATION_CODE, null);
	}

	@Override
	public long getLastSyncTime(String hashedPhoneNumber) {
		// Returns -1 when no sync was recorded for that number.
		return getDeviceProperties().getLong(getLastSyncKey(hashedPhoneNumber), -1l);
	}


	@Override
	public String getMobileOSVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	@Override
	public String getMobileSdkVersion() {
		FileVersionReader fvr = new FileVersionReader();
		return fvr.getApiVersion();
	}

	@Override
	public long getPropertiesChecksum() {
		// -1 means no checksum has been stored, either directly or by migration from the old file.
		return getDeviceProperties().getLong(AndroidDeviceHelper.CHECKSUM, -1);
	}

	@Override
	public String getSimOperatorName() {
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String ret = tMgr.getSimOperatorName();
		// A null or empty operator name becomes UNKNOWN.
		return (ret != null && !ret.isEmpty())?ret:UNKNOWN;
	}

	@Override
	public boolean hceCapability() {
		// Reports only the hardware feature; whether HCE is actually in use is the stored flag
		// read by usesHce.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
	}

	@Override
	public boolean migrationNeeded() {
	    return getDeviceProperties().getBoolean(MIGRATION_NEEDED, false);
	}

	@Override
	public boolean nfcCapability() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	@Override
	public boolean nfcEnabled() {
		// False when the device lacks NFC or the adapter is missing or switched off; the NFC
		// service is queried only when the feature is present.
		boolean nfcEnabled = false;
		if (nfcCapability()) {
	      	  NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
	      	  NfcAdapter adapter = manager.getDefaultAdapter();
	      	  if (adapter != null && adapter.isEnabled()) {
	      		  nfcEnabled = true;
	      	  }
		}
		return nfcEnabled;
	}

	@Override
	public String openMobileApi() {
		String version = UNKNOWN;
		try {
			// UNKNOWN is returned when this package is not installed, since the lookup exception
			// is swallowed.
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
			return version;
	}

	@Override
	public String pushProvider() {
		// Fixed literal, the same text as the GCM constant.
		return "GCM";
	}

	@Override
	public boolean rootDetected() {
		return new RootChecker().isDeviceRooted(this.context);
	}

	@Override
	public long runningForMillis() {
		return System.currentTimeMillis() - bootTimeMillis;
	}

	@Override
	public void setLastInvitationCode(String invitationCode) {
		getDeviceProperties().edit().putString(LAST_INVITATION_CODE, invitationCode).commit();
	}

	@Override
	public void setLastSyncTime(String hashedPhoneNumber, long timeMillis) {
		getDeviceProperties().edit().putLong(getLastSyncKey(hashedPhoneNumber), timeMillis).commit();
	}

	@Override
	public void setMigrationNeeded(boolean migrationNeeded) {
	    getDeviceProperties().edit().putBoolean(MIGRATION_NEEDED, migrationNeeded).commit();
	}

	@Override
	public void setUsesHce(boolean usesHce) {
		getDeviceProperties().edit().putBoolean(USES_HCE,  usesHce).commit();
	}

	@Override
	public void updatePropertiesChecksum(long propertiesChecksum) {
		getDeviceProperties().edit().putLong(CHECKSUM, propertiesChecksum).commit();
	}

	@Override
	public boolean usesHce() {
		return getDeviceProperties().getBoolean(USES_HCE, false);
	}
}
