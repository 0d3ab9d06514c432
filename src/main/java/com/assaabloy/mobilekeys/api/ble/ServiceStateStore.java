package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the state of the BLE service in shared preferences.
 */
class ServiceStateStore {

    // The BLE service uses a preferences store to remember its settings and state, this is it
    private static final String PREFERENCES_NAME = "seos-ble-service";
    // The should-be-scanning preference
    private static final String PREF_IS_SCANNING = "isScanning";
    // Default value of the should-be-scanning preference
    private static final boolean IS_SCANNING_DEFAULT = false;

    // The context used in preferences operations.
    private final Context applicationContext;

    /**
     * Creates an instance using the specified context to query for the preferences store.
     *
     * @param context the context used to retrieve the state from.
     */
    ServiceStateStore(Context context) {
        // The context is kept as given; the preferences are looked up from it on every call.
        this.applicationContext = context;
    }

    /**
     * Retrieves shared preferences given the set store name.
     *
     * @return the application's shared preferences
     */
    private SharedPreferences getSharedPreferences() {
        return applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the scan state from the state store. Returns the default value if no preferences set yet.
     *
     * @return loaded scan state, or false if not.
     */
    boolean loadScanState() {
        return getSharedPreferences().getBoolean(PREF_IS_SCANNING, IS_SCANNING_DEFAULT);
    }

    /**
     * Saves the current scan state to the store. If should-be-scanning is false, this will cause the
     * store to clear all preferences. If should-be-scanning is true, it is saved to the store.
     *
     * @param isScanning the should-be-scanning state.
     */
    void saveScanState(boolean isScanning) {
        // Clearing instead of storing false makes loadScanState return its default false, but it
        // also removes every other key in this preferences file; commit writes synchronously on
        // the calling thread.
        if (!isScanning) {
            // Clear all stored state of the service.
            getSharedPreferences().edit().clear().commit();
        } else {
            // Starting or updating, set the should-be-scanning state to true.
            getSharedPreferences().edit().putBoolean(PREF_IS_SCANNING, isScanning).commit();
        }
    }
}
