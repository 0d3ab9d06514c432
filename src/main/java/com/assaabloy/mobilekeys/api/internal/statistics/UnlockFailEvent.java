/*
 * Failed unlock event that reuses UnlockEvent's opening type, RSSI and scan duration keys. It adds
 * the failure Status as Error and the phase as Error phase, and adds 1 to Failed unlock count.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.util.UnlockEventReporter;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class UnlockFailEvent extends
    StatisticsEventImpl {

  static final String FAILED_OPENINGS = "Failed unlock count";
  static final String ERROR = "Error";
  static final String PHASE = "Error phase";


  /**
   * Failure reasons. Only the enum name is sent, so renaming a constant changes the recorded Error
   * value.
   */
  public enum Status {
    BLUETOOTH_COMMUNICATION_FAILED,
    TIMED_OUT,
    OUT_OF_RANGE,
    BUSY,
    MOTION_NOT_SUPPORTED,
    TAP_NOT_SUPPORTED,
    MOBILE_KEY_NOT_FOUND,
    READER_ANTI_PASSBACK,
    READER_FAILURE
  }

  public UnlockFailEvent(UnlockEventType type, int rssi, Status status,
      UnlockEventReporter.BlePhase phase, long scanDuration) {
    // name() is called on type, status and phase, so none of them may be null.
    super(EventType.UNLOCK_FAILED, new AbstractMap.SimpleEntry<>(UnlockEvent.OPENING_TYPE, type.name()),
        new AbstractMap.SimpleEntry<>(UnlockEvent.RSSI, rssi),
        new AbstractMap.SimpleEntry<>(ERROR, status.name()),
        new AbstractMap.SimpleEntry<>(UnlockEvent.SCAN_DURATION, scanDuration),
        new AbstractMap.SimpleEntry<>(PHASE, phase.name()));
  }

  @Override
  public Map<String, ? extends Number> increments() {
    return Collections.singletonMap(FAILED_OPENINGS, 1);
  }
}
