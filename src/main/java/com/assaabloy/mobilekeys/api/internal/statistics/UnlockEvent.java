/*
 * Successful unlock event recording the opening type name, RSSI and scan duration, and adding 1 to
 * Successful unlock count.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class UnlockEvent extends StatisticsEventImpl {

  /**
   * These keys are package-visible so that UnlockFailEvent records failures under the same
   * property names.
   */
  static final String OPENING_TYPE = "Opening type";
  static final String SCAN_DURATION = "Seconds scanning";
  static final String RSSI = "RSSI";
  static final String SUCCESSFUL_OPENINGS = "Successful unlock count";

  public UnlockEvent(UnlockEventType type, int rssi, long scanDuration) {
    super(EventType.UNLOCK, new AbstractMap.SimpleEntry<>(OPENING_TYPE, type.name()),
        new AbstractMap.SimpleEntry<>(RSSI, rssi),
        new AbstractMap.SimpleEntry<>(SCAN_DURATION, scanDuration));
  }

  @Override
  public Map<String, ? extends Number> increments() {
    return Collections.singletonMap(SUCCESSFUL_OPENINGS, 1);
  }
}
