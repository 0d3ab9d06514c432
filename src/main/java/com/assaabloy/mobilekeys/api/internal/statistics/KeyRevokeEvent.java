/*
 * Key revoked event with no properties that subtracts 1 from the Key count counter, mirroring
 * KeyIssueEvent.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Collections;
import java.util.Map;

public class KeyRevokeEvent extends StatisticsEventImpl {

  public KeyRevokeEvent() {
    super(EventType.KEY_REVOKED);
  }

  static final String KEY_COUNT = "Key count";

  private final Map<String, ? extends Number> increments;

  {
    increments = initIncrements();
  }

  private Map<String, ? extends Number> initIncrements() {
    // The -1 makes a people-profile increment lower the count.
    return Collections.singletonMap(KEY_COUNT, -1);
  }

  @Override
  public Map<String, ? extends Number> increments() {
    return increments;
  }
}
