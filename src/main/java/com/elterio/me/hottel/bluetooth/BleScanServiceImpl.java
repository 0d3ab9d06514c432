/*
 * Runs the Mobile Keys BLE scan service: intents sent to onStartCommand turn scanning on or off
 * and keep a foreground notification up to date. Each start intent carries a key count and a
 * status code. A positive count starts scanning with a configuration read from preferences, and
 * zero stops it. The status picks the notification text and is stored in preferences, so later
 * calls can keep states 3 and 4. A screen receiver, registered on the first scan start, pauses
 * scanning while the screen is off or locked and resumes it on unlock. onCreate builds the reader
 * listener that the SDK later fetches through getReaderConnectionListener.
 */
package com.elterio.me.hottel.bluetooth;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ble.BleOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.BleScanService;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.TwistAndGoOpeningTrigger;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.activity.MainActivity;
import com.elterio.me.hottel.logging.LogHub;

import java.util.Arrays;

public class BleScanServiceImpl extends BleScanService {

    /**
     * Intent extra keys read by onStartCommand; callers must use these names for the key count,
     * status, hotel name and room number.
     */
    public static final String AVAILABLE_KEYS = "availableKeys";
    public static final String STATUS = "status";
    public static final String HOTEL_NAME = "hotel_name";
    public static final String ROOM_NUMBER = "room_number";

    /**
     * Created in onCreate, so it is null until the service has been created.
     */
    private ReaderConnectionListener connectionListener;
    /**
     * Tracks whether this class last asked the SDK to scan; onStartCommand compares it with the
     * key count to choose between starting, stopping or leaving the scan alone.
     */
    private boolean scanEnabled = false;
    private BroadcastReceiver screenReceiver;
    private static final LogHub logger = LogHub.INSTANCE;

    /**
     * Builds the ongoing foreground notification for a status code. It may raise the status to the
     * stored one and persists the result for the next call.
     */
    private Notification buildNotification(int status, String hottel, String room_number, int availableKeys) {

        logger.addLogEntry(getClass(), "createNotification status "+status);

        // Last persisted status; 0 when nothing has been stored yet, so the override below is
        // skipped.
        int preStat = HottelUtil.getPreference().getIntPreferences("preference_rocket_state", 0);

        // A lower status doesn't replace a stored check-in-done (3) or ready-for-checkout (4) state,
        // except for the Bluetooth notice (6), loading (0) and waiting (1)
        if(0 < preStat && status != 6
                       && status != 1
                       && status != 0) {

            if(preStat == 3 || preStat == 4) {
                // Example: stored 4 and incoming 2 gives 2 < 4, so status becomes 4; incoming 3
                // with stored 4 also becomes 4, while incoming 0, 1 or 6 is shown as given.
                if(status < preStat) {
                    status = preStat;
                    logger.addLogEntry(getClass(), "createNotification preState " + preStat);
                }
            }
        }

        // The Bluetooth notice (6) is never stored, so it does not replace the state that the next
        // call compares against.
        if(status != 6)
            HottelUtil.getPreference().setPreferences("preference_rocket_state", status);

        Resources res = this.getResources();
        // 파라미터안에 자신의 프로젝트와 맞는 Bitmap을 Resource로 부터 갖어옴

        Bitmap rawBitmap = BitmapFactory.decodeResource(res, R.drawable.img_profile_rocket);
        // The drawable is scaled to the platform's large-icon size so the notification shows it
        // without cropping.
        int targetHeight = (int) getResources().getDimension (android.R.dimen.notification_large_icon_height);
        int targetWdth = (int) getResources().getDimension (android.R.dimen.notification_large_icon_width);
        Bitmap resizedRawBitmap = Bitmap.createScaledBitmap(rawBitmap, targetWdth, targetHeight, false);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(this);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_hottel);
        mBuilder.setLargeIcon(resizedRawBitmap);
        if(status == 6) {
            mBuilder.setContentTitle(getString(R.string.dialog_title_bluetooth));
            mBuilder.setContentText(getString(R.string.dialog_desc_bluetooth));
            inboxStyle.setBigContentTitle(getString(R.string.dialog_title_bluetooth));
            inboxStyle.addLine(getString(R.string.dialog_desc_bluetooth));
            inboxStyle.addLine(getString(R.string.dialog_desc_bluetooth2));
            mBuilder.setStyle(inboxStyle);
        }
        else if(status == 0) {
            mBuilder.setContentTitle(getString(R.string.foreground_rocket_loading_title));
            mBuilder.setContentText(getString(R.string.foreground_rocket_loading_desc));
        }
        else if(status == 1) {

            mBuilder.setContentTitle(String.format(getString(R.string.foreground_rocket_wait_title), room_number));
            mBuilder.setContentText(getString(R.string.foreground_rocket_wait_desc));
        }
        // 작성한 공통 알림이 CHECKIN_DONE 상태
        else if(status == 3) {
            mBuilder.setContentTitle(String.format(getString(R.string.foreground_rocket_checkin_done_title), room_number));
            mBuilder.setContentText(getString(R.string.foreground_rocket_checkin_done_desc));
        }
        else if(status == 4) {
            mBuilder.setContentTitle(getString(R.string.foreground_rocket_ready_checkout_title));
            mBuilder.setContentText(getString(R.string.foreground_rocket_ready_checkout_desc));
        }
        else {
            mBuilder.setContentTitle(String.format(getString(R.string.foreground_rocket_title), room_number));
            mBuilder.setContentText(getString(R.string.foreground_rocket_desc));
        }

        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        mBuilder.setColor(getResources().getColor(R.color.hottel_color));

        // The request code comes from the current time, so each build tends to get a fresh
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of any match.
        int i=(int)System.currentTimeMillis();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK drops any
        // existing task so MainActivity opens at its root.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        PendingIntent pendingIntent = PendingIntent.getActivity(this, i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        mBuilder.setContentIntent(pendingIntent);

        return mBuilder.build();
    }
    
	/**
	 * Builds the SDK scan settings: the key type from preferences, high RSSI sensitivity and both
	 * tap and twist-and-go triggers.
	 */
	private ScanConfiguration buildScanConfiguration() {
        // Creates the preference store when it is missing, because the service may start before
        // anything else has set it up.
        if ( HottelUtil.getPreference() == null )
            HottelUtil.createPreference(this);
        // Key type defaults to 1 when no value has been stored.
        final int keyType = HottelUtil.getPreference().getIntPreferences("preference_seos_key_uuid", 1);		
		
		final ScanConfiguration config = new ScanConfiguration(
				keyType,
				RssiSensitivity.HIGH,
				Arrays.asList((BleOpeningTrigger) new TapOpeningTrigger(this),
							  (BleOpeningTrigger) new TwistAndGoOpeningTrigger(this)
				)
		);
		
		return config;
    }

    /*
     * Stops scanning while the screen is off or locked
     * and starts it again once the device is unlocked.
     */
    private void registerScreenReceiver(){    	
    	// Keeps scanEnabled in step with the screen state, so a later onStartCommand sees whether
    	// scanning is active.
    	screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ( action != null ) {
                    if ( action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON) ){
                        logger.addLogEntry(BleScanServiceImpl.this.getClass(), "ACTION_SCREEN_ON");
                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

                        // The screen can turn on while the keyguard is still showing; scanning
                        // then stays off until ACTION_USER_PRESENT reports the unlock.
                        if ( km.inKeyguardRestrictedInputMode() ){
                            logger.addLogEntry( BleScanServiceImpl.this.getClass(), "lock screen");
                            scanEnabled = false;
                            stopScanning();
                        }
                        else{
                            logger.addLogEntry( BleScanServiceImpl.this.getClass(), "unlock screen");
                            scanEnabled = true;
                            // Scanning resumes here whatever the current key count is; only a
                            // later onStartCommand with zero keys stops it again.
                            startScanning(buildScanConfiguration());
                        }
                    } else if ( action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF) ) {
                        logger.addLogEntry(BleScanServiceImpl.this.getClass(), "ACTION_SCREEN_OFF");
                        scanEnabled = false;
                        stopScanning();
                    } else if ( action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT) ){
                        logger.addLogEntry(BleScanServiceImpl.this.getClass(), "ACTION_USER_PRESENT");
                        scanEnabled = true;
                        startScanning(buildScanConfiguration());
                    }   					
                }
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered on the service context and only once, because onStartCommand checks for null
		// first; onDestroy unregisters it.
		registerReceiver(screenReceiver, filter);
    }
    
    /**
     * Accepts every reader and opening type without filtering.
     */
    @Override
    public boolean allowReaderOpening(Reader reader, OpeningType openingType) {
		return true;
    }

    @Override
    public MobileKeys getMobileKeysApi() {
        // Takes the SDK instance from the application's facade rather than creating one, so the
        // service and the app share one MobileKeys object.
        return ((GlobalApplication)getApplication()).getMobileKeysApiFacade().getApiInstance();
    }

    @Override
    public ReaderConnectionListener getReaderConnectionListener() {
        return connectionListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Vibration feedback is passed in so that a reader engagement vibrates.
        connectionListener = new ReaderConnectionHandler( this, new VibrationFeedback(this));
    }
    
    @Override
    public void onDestroy(){
    	// The receiver exists only if scanning was started at least once; unregistering one that
    	// was never registered would throw.
    	if ( screenReceiver != null )
    		unregisterReceiver(screenReceiver);
		logger.addLogEntry(getClass(), "onDestroy");    	
    	super.onDestroy();
    }

    /**
     * Called by the SDK when the service restarts, so scanning resumes with freshly read
     * preferences.
     */
    @Override
    protected ScanConfiguration serviceRestarted() {
        return buildScanConfiguration();
    }
    
    /**
     * Handles STOP, start/update and null intents. It returns START_REDELIVER_INTENT, so after the
     * process is killed the last intent is delivered again and rebuilds the same state.
     */
    @Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		logger.addLogEntry(getClass(), "action "+action);
    		
            // STOP is matched without regard to case. It tells the app, through a local broadcast,
            // that the key expired, then stops scanning and the service.
            if ( action != null && action.equalsIgnoreCase("STOP") ) {
                Intent aIntent = new Intent(HottelUtil.ACTION_SEOS_EXPIRED_LOCAL_RECEIVE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(aIntent);
                logger.addLogEntry(getClass(), "Stop Service");
                scanEnabled = false;
                stopScanning();
                this.stopSelf();
            } else {
                int availableKeys = intent.getIntExtra(AVAILABLE_KEYS, 0);
                // A missing status defaults to 2, which falls through to the generic room title in
                // buildNotification.
                int status = intent.getIntExtra(STATUS, 2);
                String hottelName = intent.getStringExtra(HOTEL_NAME);
                String room = intent.getStringExtra(ROOM_NUMBER);
                // Example: not scanning and 2 keys starts a scan; scanning with 0 keys stops it;
                // scanning with 2 keys only logs. A negative count matches none of the first three
                // branches and only logs.
                if (!scanEnabled && availableKeys > 0) {
                    scanEnabled = true;
                    logger.addLogEntry(getClass(), "Start bluetooth scanning");
                    startScanning(buildScanConfiguration());

                    if (screenReceiver == null)
                        registerScreenReceiver();

                } else if (scanEnabled && (availableKeys == 0)) {
                    scanEnabled = false;
                    logger.addLogEntry(getClass(), "Bluetooth scanning stopped");
                    stopScanning();
                } else if (!scanEnabled && (availableKeys == 0)) {
                    scanEnabled = false;
                    logger.addLogEntry(getClass(), "Bluetooth scanning stopped");
                    stopScanning();
                } else {
                    logger.addLogEntry(getClass(), "Bluetooth already scanning");
                }

                // Status 5 removes the foreground notification (true) and does not build a new
                // one, but scanning follows the key count as above.
                if (status == 5) {
                    logger.addLogEntry(getClass(), "onStartCommand FOREGROUND_ROCKET_CHECKOUT");
                    this.stopForeground(true);
                } else {
                    // Uses the same notification id on every call, so each status replaces the
                    // previous notification.
                    startForeground(9083155, buildNotification(status, hottelName, room, availableKeys));
                }
            }
    	} else {
			// A null intent stops scanning but leaves the service and its notification in place.
			logger.addLogEntry(getClass(), "Bluetooth scanning stopped");
    		scanEnabled = false;
    		stopScanning();
    	}
		return START_REDELIVER_INTENT;
	}

}
