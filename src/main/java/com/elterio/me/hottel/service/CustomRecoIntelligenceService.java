/*
 * Receives beacon scan info from the RECOIntelligenceService base class and sends it on three
 * ways. onReceiveInfo reads the info object and maps it to HotelInfo with the shared Gson. It then
 * sends a local broadcast with the location label and hotel id, posts the hotel and label to the
 * server through sendBeaconCall, and records an analytics event. The label is the description when
 * that is non-null, otherwise the beacon location. Service errors from the base class are only
 * logged.
 */
package com.elterio.me.hottel.service;

import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.server.HotelInfo;
import com.elterio.me.hottel.util.PreferenceHelper;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.vellatra.recointelligence.RECOIntelligenceService;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRecoIntelligenceService extends RECOIntelligenceService {

    /**
     * Builds a HotelInfo from the stored user key, hotel id and label, and posts its Gson JSON
     * through the app-wide Volley queue under the beacon-call tag. Success and failure are only
     * logged. The retry policy allows 3 retries on a 2500 ms timeout. On each retry Volley adds
     * timeout times 1.0 to the timeout, so the attempts wait 2500, 5000, 10000 and 20000 ms.
     */
    private void sendBeaconCall(String hotelId, String beaconLoc) {
		PreferenceHelper htUtil = HottelUtil.createPreference(getApplicationContext());
    	String userKey = htUtil.getStringPreferences("user_key", "");
		HotelInfo hotel = new HotelInfo(userKey, hotelId, beaconLoc);
		JsonStringRequest beaconCall = new JsonStringRequest(Request.Method.POST, 
											HottelServerApi.getUrlBeaconCall(), 
											null, 
											HottelServerApi.getGson().toJson(hotel),
											new Response.Listener<String>() {
	
											@Override
											public void onResponse(String response) {
												Logger2.v(Logger2.LogLevel.U, "beaconCallRequest onResponse " + response);
											} 
							 }, 
							 
							 new Response.ErrorListener() { 
						
								@Override
								public void onErrorResponse(VolleyError error) {
									Logger2.v(Logger2.LogLevel.U, "beaconCallRequest VolleyError " + error.toString());
									// networkResponse is null when no HTTP reply arrived, as on a
									// timeout, so the status code is logged only when the server
									// answered.
									NetworkResponse response = error.networkResponse;
									if (response != null) 										
										Logger2.v(Logger2.LogLevel.U, "beaconCallRequest VolleyError " + response.statusCode);
								}
		});

		// Network Error, Server Error 처리
		beaconCall.setRetryPolicy(new DefaultRetryPolicy(
				2500, 
				3, 
				1.0F));

		// Add the request to the RequestQueue.
		GlobalApplication.getInstance().addToRequestQueue(beaconCall, HottelServerApi.getTagBeaconCall());
    }
	
	@Override
	public void onCreate() { 
		super.onCreate();
	}
 
	@Override
	protected void onReceiveInfo(JSONObject jsonResponse) { 
		Logger2.v(Logger2.LogLevel.U, "CustomRecoIntelligenceService onReceiveInfo()");
		try {
		 
            // A missing info key throws JSONException, which is caught below, so then no
            // broadcast, server call or analytics event happens.
            JSONObject jsonInfo = jsonResponse.getJSONObject("info");
	     	String arrayInfo = jsonInfo.toString();
	     	
		     	Logger2.v(Logger2.LogLevel.U, "onReceiveInfo " + arrayInfo);
		     	
				HotelInfo hotel = HottelServerApi.getGson().fromJson(arrayInfo, HotelInfo.class);
		     	Logger2.v(Logger2.LogLevel.U, "onReceiveInfo " + hotel.getDesc());
				if (hotel != null) {

					Intent broadcastIntent = new Intent(HottelUtil.ACTION_SEOS_STATUS_BEACON_SCAN_RECEIVE);
					broadcastIntent.putExtra(HottelUtil.EXTRA_BEACON_SCAN_LOC, 
											hotel.getDesc() != null ? hotel.getDesc() : hotel.getBeaconLoc());
					broadcastIntent.putExtra(HottelUtil.EXTRA_BEACON_SCAN_HOTEL_ID, hotel.getHotelId());
					sendBroadcast(broadcastIntent);
					
					// #1 BEACON CALL
					sendBeaconCall(hotel.getHotelId(), hotel.getDesc() != null ? hotel.getDesc() : hotel.getBeaconLoc());
					
					// #2 GA  
					AnalyticsTracker.GA_eventTracker(this, "\ube44\ucf58", hotel.getHotelName(), (hotel.getDesc() != null ? hotel.getDesc() : hotel.getBeaconLoc()), -1L);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceError(int errorCode) {
		super.onServiceError(errorCode);
		
		Logger2.e(Logger2.LogLevel.U, "CustomRecoIntelligenceService onSericeError " + errorCode);
	}
}
