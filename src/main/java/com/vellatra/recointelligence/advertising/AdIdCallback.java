/*
 * Contract for receiving an advertising ID string, which may be empty.
 */
package com.vellatra.recointelligence.advertising;

public interface AdIdCallback {

	void onRetrieveAdId(String adid);

}
