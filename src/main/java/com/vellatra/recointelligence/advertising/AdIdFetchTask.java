/*
 * Fetches the device advertising ID from Google Play services on a background thread and passes it
 * to an AdIdCallback. The callback is invoked inside doInBackground, so it runs on the background
 * thread rather than the UI thread. It receives either the ID with its hyphens removed or an empty
 * string.
 */
package com.vellatra.recointelligence.advertising;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.vellatra.recointelligence.util.Logger2;

import java.io.IOException;

public class AdIdFetchTask extends AsyncTask<Void, Void, Void> {

	private final String tag = this.getClass().getSimpleName();

	private Context context;
	private AdIdCallback callback;

	public AdIdFetchTask(Context _context, AdIdCallback _callback) {
		this.context = _context;
		this.callback = _callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Logger2.di(tag, "doInBackground()");

		AdvertisingIdClient.Info adInfo = null;
		try {
			// This lookup blocks, which is why it runs in doInBackground.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Each caught failure leaves adInfo null, so the callback still fires once with an empty
		// string.
		if (adInfo == null) {
			this.callback.onRetrieveAdId("");
		} else {
			// Hyphens are stripped, so the grouped ID arrives as one unbroken string.
			String adid = adInfo.getId().replaceAll("-", "");

			this.callback.onRetrieveAdId(adid);

			Logger2.di(tag, " -- GET AD ID: " + adid);
		}

		return null;
	}
}
