/*
 * Started event carrying the current key count as its Key count property.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.AbstractMap;

public class StartupEvent extends StatisticsEventImpl {

  static final String KEY_COUNT = "Key count";

  public StartupEvent(int keyCount) {
    super(EventType.STARTED, new AbstractMap.SimpleEntry<>(KEY_COUNT, keyCount));
  }
}
