/*
 * Key issued event that carries no properties and adds 1 to the Key count counter.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Collections;
import java.util.Map;

public class KeyIssueEvent extends StatisticsEventImpl {

  public KeyIssueEvent() {
    super(EventType.KEY_ISSUED);
  }

  static final String KEY_COUNT = "Key count";

  private final Map<String, ? extends Number> increments;

  {
    // This instance initializer runs during construction, right after the super constructor
    // returns.
    this.increments = initIncrements();
  }

  private Map<String, ? extends Number> initIncrements() {
    return Collections.singletonMap(KEY_COUNT, 1);
  }


  @Override
  public Map<String, ? extends Number> increments() {
    return increments;
  }
}
