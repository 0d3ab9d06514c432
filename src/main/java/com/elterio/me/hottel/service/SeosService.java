/*
 * Runs the mobile-key setup for this device each time the service is started. onStartCommand
 * starts the key SDK through the application's facade. ApplicationStartupCallback then either
 * requests an invitation or refreshes an endpoint that is already set up. requestInvitation posts
 * a hashed setup id to the server and passes the returned invitation code to endpointSetup, after
 * which EndpointUpdateCallback reads the keys in a background task. The preference flag
 * preference_seos_setup_wait is raised while setup is in progress and lowered on errors or before
 * keys are read. Results leave the service only as broadcasts.
 */
package com.elterio.me.hottel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.session.SeosSession;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.bluetooth.EndpointKeys;
import com.elterio.me.hottel.bluetooth.MobileKeysManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.InvitationInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 시스 액세스 관리를 위한 서비스
 */
public class SeosService extends Service {
	private static final LogHub logger = LogHub.INSTANCE;
	/**
	 * Assigned in onStartCommand; the callbacks fetch the API again through getMobileKeysApi
	 * instead of reading this field.
	 */
	private MobileKeysManager mobileKeysFacade;

	/**
	 * Handles the result of applicationStartup: a device whose endpoint setup is not complete goes
	 * to the invitation flow, otherwise the endpoint is refreshed through updateEndpoint.
	 */
	private class ApplicationStartupCallback implements MobileKeysCallback {
		@Override
		public void handleMobileKeysTransactionCompleted() {
			try {
				if (!getMobileKeysApi().isEndpointSetupComplete()) {
					requestInvitation();
				} else {
					updateEndpoint();
				}
			} catch (MobileKeysException e) {
				logger.addLogEntry(SeosService.this.getClass(), "ApplicationStartupCallback handleMobileKeysTransactionCompleted : " + e.getErrorCode());
				// A non-null exception counts toward the retry limit in onSetupError.
				onSetupError(e);
			}
		}

		@Override
		public void handleMobileKeysTransactionFailed(MobileKeysException e) {
			logger.addLogEntry(SeosService.this.getClass(), "ApplicationStartupCallback handleMobileKeysTransactionFailed : " + e.getErrorCode());
			onSetupError(e);
		}
	}

	/**
	 * Shared by endpointUpdate and endpointSetup; when setup is complete it reads the keys,
	 * otherwise it starts another invitation request.
	 */
	private class EndpointUpdateCallback implements MobileKeysCallback {
		@Override
		public void handleMobileKeysTransactionCompleted() {
			logger.addLogEntry(SeosService.this.getClass(), "Endpoint update completed");
			try {
				// Check if endpoint has already been set up - don't request invitation on every app start-up
				if (!getMobileKeysApi().isEndpointSetupComplete()) {
					requestInvitation();
				} else {
					
					//completed send broacast to mainpage
					readEndpointData();
				}
			} catch (MobileKeysException e) {
				logger.addLogEntry(SeosService.this.getClass(), "EndpointUpdateCallback handleMobileKeysTransactionCompleted : " + e.getErrorCode());
				onSetupError(e);
			}
		}

		@Override
		public void handleMobileKeysTransactionFailed(MobileKeysException e) {
			logger.addLogEntry(SeosService.this.getClass(), "EndpointUpdateCallback handleMobileKeysTransactionFailed : " + e.getErrorCode());
			onSetupError(e);
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			logger.addLogEntry(getClass(), "SeosService start");
			
			// The preference store is created here if absent, because every later step reads it
			// through HottelUtil.getPreference().
			if(HottelUtil.getPreference() == null) {
				HottelUtil.createPreference(SeosService.this);
			}
			
			HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", true);
			
			mobileKeysFacade = ((GlobalApplication) getApplication()).getMobileKeysApiFacade();
			// This only starts the asynchronous startup; the flow continues in
			// ApplicationStartupCallback.
			mobileKeysFacade.applicationStartup(new ApplicationStartupCallback());
			
		} catch (MobileKeysException e) {
			// A failure here is only logged: the wait flag stays true and onSetupError is not
			// called, so no restart broadcast is sent.
			logger.addLogEntry(getClass(), "onStartCommand Failed to check endpoint setup state: " + e.getErrorCode());
		}
		
		// With START_NOT_STICKY the system does not recreate the service after killing it; it must
		// be started again.
		return START_NOT_STICKY;
	}

	private void onSetupError(MobileKeysException e) {
		
		HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);
		
		if (e != null) {
			// Counts failures in preferences. A stored 4 becomes 5, is saved and a restart
			// broadcast goes out. A stored 19 becomes 20, is reset to 0 and nothing is broadcast,
			// so at most 19 restarts are requested before the counter starts over.
			int retryCount = HottelUtil.getPreference().getIntPreferences("preference_seos_retry_count", 0) + 1;
			if (retryCount < 20) {
				HottelUtil.getPreference().setPreferences("preference_seos_retry_count", retryCount);
				sendBroadcast(new Intent(HottelUtil.ACTION_SEOS_SETUP_RESTART_RECEIVE));
			} else {
				HottelUtil.getPreference().setPreferences("preference_seos_retry_count", 0);
			}
		}
	}

	/**
	 * 기기 고유한 UUID 생성
	 */
	private String getDeviceUuid() {
		// Builds a name-based UUID from the Android ID so the same device gives the same value.
		// For the one fixed ID string it uses the telephony device id instead, and only when that
		// is null does it fall back to a random UUID, which differs on every call.
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		UUID uuid = null;
		
		try {
			//workaround
			if (!"9774d56d682e549c".equals(androidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} else {
				final String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId!=null) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				} else {
					uuid = UUID.randomUUID();
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		logger.addLogEntry(getClass(), "getDeviceUUID " + uuid.toString());
		return uuid.toString();
	}

	private MobileKeys getMobileKeysApi() {
		// The facade is looked up again on each call, so this works even before mobileKeysFacade
		// is assigned.
		return ((GlobalApplication) getApplication()).getMobileKeysApiFacade().getApiInstance();
	}

	/**
	 * 기기는 ASSA ABLOY 키 플랫폼 엔드포인트에 등록. 성공적으로 등록되면 콜백을 통해 결과를 리턴
	 */
	private void updateEndpoint() {
		try {
			logger.addLogEntry(getClass(), "Endpoint update initiated");
			getMobileKeysApi().endpointUpdate(new EndpointUpdateCallback(), null);
		} catch (MobileKeysException e) {
			logger.addLogEntry(getClass(), "Endpoint update failed: " + e.getMessage());
			
			//retry
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Retries once a second, with no upper bound, until endpointUpdate stops
					// throwing; the Handler posts to the looper of the thread that called
					// updateEndpoint.
					updateEndpoint();
				}
			}, 1000);
		}
	}

	private void readEndpointData() {
		// The wait flag is lowered before reading, since setup itself has finished by this point.
		HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);

		new AsyncTask<Void, Void, EndpointKeys>() {
			@Override
			protected EndpointKeys doInBackground(Void... params) {
				SeosSession session = null;
				try {
					logger.addLogEntry(SeosService.this.getClass(), "Open Seos session");
					// The session is opened on the AsyncTask's background thread, keeping SDK I/O
					// off the main thread.
					session = getMobileKeysApi().openSeosSession();

					List<MobileKey> keys = new ArrayList<MobileKey>();
					keys.addAll(session.listMobileKeys());
					logger.addLogEntry(SeosService.this.getClass(), "Keys listed from Seos: " + keys.size());

					EndpointInfo info = session.getEndpointInfo();
					logger.addLogEntry(SeosService.this.getClass(), "Endpoint id read from Seos: " + info.getEndpointId());

					return new EndpointKeys(keys, info);
				} catch (MobileKeysException e) {
					logger.addLogEntry(SeosService.this.getClass(), "Failed to read data from endpoint: " + e.getErrorCode());
				} finally {
					logger.addLogEntry(SeosService.this.getClass(), "Close Seos session");
					
					if (session != null) {
						// The session is closed on both success and failure, because this runs in
						// finally.
						session.close();
					}

					// Because this is in finally, the setup-complete broadcast is sent on success
					// and on failure, and always before onPostExecute sends its key broadcast.
					Intent internalRoomIntent = new Intent(HottelUtil.ACTION_SEOS_SETUP_COMPLETE_RECEIVE);
					sendBroadcast(internalRoomIntent);
				}
				// Reached only after a MobileKeysException; onPostExecute then finds null keys and
				// sends the no-keys broadcast.
				return new EndpointKeys(null, null);
			}

			@Override
			protected void onPostExecute(EndpointKeys endpointKeys) {
				logger.addLogEntry(SeosService.this.getClass(), "readEndpointData onPostExecute");
				
				List<MobileKey> keys = new ArrayList<MobileKey>();
				
				if (endpointKeys != null) {
					EndpointInfo endpointInfo = endpointKeys.getEndpointInfo();
					if (endpointInfo != null) {
						logger.addLogEntry(SeosService.this.getClass(), "readEndpointData getEndpointId: " + endpointInfo.getEndpointId());
					}
					
					if(endpointKeys.getKeys() != null) {
						for (MobileKey key : endpointKeys.getKeys()) {
							
							String[] arr = HottelUtil.getKeyLabel(key.getLabel());
							
							boolean isRemove = false;
							if(arr != null && arr.length > 1) {
								//키 삭제 문자열과 비교 -> 삭제대상은 액세스 키 목록에 넣지 않음
								if(arr[0].equalsIgnoreCase(HottelUtil.VISIONLINE_ROOM_REMOVE_PREFIX)) {
									// Keys whose first label part matches the removal prefix are
									// left out of the usable list.
									isRemove = true;
								}
							}
							
							if(HottelUtil.getPreference() == null) {
								HottelUtil.createPreference(SeosService.this);
							}
							
							//date check
							Calendar today = HottelUtil.getToday();
						    Calendar endDate = key.getEndDate();
						    
						    logger.addLogEntry(SeosService.this.getClass(), "readEndpointData endDate " + endDate.getTime());
						    
							// A key is kept only if it is activated, not marked for removal, and
							// its end date is not before the value from HottelUtil.getToday.
							if(key.isActivated() && !isRemove) {
								//현재 날짜보다 종료일이 적을때는 안씀.
								if(!today.after(endDate)) {
									keys.add(key);
								}
							}	
						}
					}
					
				}
				
				logger.addLogEntry(SeosService.this.getClass(), "readEndpointData Key size : " + keys.size());
				
				if(!keys.isEmpty()) {
					// The purchase_key extra comes only from the second label part of the first
					// kept key, while availableKeys counts all kept keys.
					String[] arr = HottelUtil.getKeyLabel(keys.get(0).getLabel());
					
					Intent internalRoomIntent = new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_RECEIVE);
					internalRoomIntent.putExtra("availableKeys", keys.size());
					
					if(arr != null && arr.length > 1) {
						internalRoomIntent.putExtra("purchase_key", arr[1]);
					}
					
					sendBroadcast(internalRoomIntent);
				} else {
					// Sent when no key survives filtering, including after a failed read.
					Intent internalRoomIntent = new Intent(HottelUtil.ACTION_SEOS_MOBILE_KEY_NONE_RECEIVE);
					sendBroadcast(internalRoomIntent);
				}
				
			}
		}.execute();
	}
	
	/**
	 * ASSA ABLOY에서 사용할 고유의 초대 코드를 생성하여 HT서버에게 전달
	 */
	private void requestInvitation() {
		HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", true);
		
		// The id joins a platform tag, the stored user key (empty if unset), the device UUID and
		// the current time, so each request yields a new value.
		String userKey = "aos:" + HottelUtil.getPreference().getStringPreferences("user_key", "") + ":" 
				+ getDeviceUuid() + ":" + System.currentTimeMillis();
		
		logger.addLogEntry(getClass(), "reqeustMakeInvitation");
		
		try {
			// Replaced by its SHA-1 hash; if hashing throws, the unhashed string is sent and
			// stored instead.
			userKey = HottelServerApi.SHA1(userKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		// A final copy is needed so the anonymous listener can store the id.
		final String setupId = userKey;
		
		InvitationInfo postObj = new InvitationInfo(userKey);
		
		GsonRequest<InvitationInfo> gsonRequest = new GsonRequest<>(
				Request.Method.POST,
				HottelServerApi.getUrlMakeInvitation(), 
				InvitationInfo.class, 
				null, 
				null, 
				HottelServerApi.getGson().toJson(postObj), 
				new Response.Listener<InvitationInfo>() {
            @Override
            public void onResponse(InvitationInfo response) {
            	// The setup id is stored only for a non-null response; the invitation code then sets
            	// the endpoint up, and EndpointUpdateCallback reads its keys.
            	if(response != null) {
            		String code = response.getInvitationCode();    		
            		logger.addLogEntry(SeosService.this.getClass(), "requestInvitationCode " + code);
            		
            		// The setup id is saved only once the server has answered.
            		HottelUtil.getPreference().setPreferences("preference_seos_setup_id", setupId);
            		try {
            			getMobileKeysApi().endpointSetup(new EndpointUpdateCallback(), code);
            		} catch (MobileKeysException e) {
            			onSetupError(e);
            		}
            	}
            }
        }, 
				new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    	// This path lowers the flag but does not call onSetupError, so the retry
                    	// count stays the same and no restart is broadcast.
                    	HottelUtil.getPreference().setPreferences("preference_seos_setup_wait", false);
                    	NetworkResponse response = volleyError.networkResponse;

                		if(response != null) {
                			logger.addLogEntry(SeosService.this.getClass(), "requestInvitationCode fail " + response.statusCode);
                		} else {
                			logger.addLogEntry(SeosService.this.getClass(), "requestInvitationCode fail " + volleyError);
                		}
                    }
                });
		
		// 재시도 여부
		gsonRequest.setRetryPolicy(new DefaultRetryPolicy(
				2500, 10, 1));
		// The retry policy above gives Volley a 2500 ms initial timeout, up to 10 retries and a
		// backoff multiplier of 1, so every retry keeps the same timeout.
		GlobalApplication.getInstance().addToRequestQueue(gsonRequest, HottelServerApi.getTagSeosMakeInvitation());
	}

}
