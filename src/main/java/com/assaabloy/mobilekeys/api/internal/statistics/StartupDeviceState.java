/*
 * Remembers the last reported startup state, the device grouping plus key count, in shared
 * preferences and tells whether a new one differs.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import android.content.SharedPreferences;

class StartupDeviceState {

  private static final String STARTUP_STATE_KEY = "startupState";
  private final String grouping;
  private final SharedPreferences sharedPreferences;

  StartupDeviceState(String grouping, SharedPreferences sharedPreferences) {
    this.grouping = grouping;
    this.sharedPreferences = sharedPreferences;
  }

  /**
   * E.g. grouping A|B|11|2.0 with 3 keys gives A|B|11|2.0|3.
   */
  private String getDeviceState(int keyCount) {
    return grouping + "|" + keyCount;
  }

  boolean deviceStateChanged(int keyCount) {
    String newState = getDeviceState(keyCount);
    // The default cannot equal a built state, which always contains a pipe, so the first call on a
    // device reports a change.
    String currentState = sharedPreferences.getString(STARTUP_STATE_KEY, "");

    if (!currentState.equals(newState)) {
      // If the state changed we should report this change to analytics
      sharedPreferences.edit().putString(STARTUP_STATE_KEY, newState).commit();
      return true;
    }
    return false;
  }
}
