/*
 * Key updated event with no properties and no counter increments.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

public class KeyUpdateEvent extends StatisticsEventImpl {

  public KeyUpdateEvent() {
    super(EventType.KEY_UPDATED);
  }
}
