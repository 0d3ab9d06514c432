/*
 * Ways an unlock can be made; the constant's name is stored as Opening type.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

public enum UnlockEventType {
  NFC,
  BLE_TAP,
  BLE_TG,
  BLE_SEAMLESS,
  BLE_APP
}
