/*
 * Describes one statistics event: its type, its numeric counter increments and its named
 * properties.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Map;

public interface StatisticsEvent {

  /**
   * Each display name is both the name an event is tracked under and the string EventConfig
   * compares against its allowed set, so renaming one changes filtering.
   */
  enum EventType {
    UNLOCK("Unlock"),
    UNLOCK_FAILED("Unlock failed"),
    KEY_ISSUED("Key issued"),
    KEY_REVOKED("Key revoked"),
    KEY_UPDATED("Key updated"),
    STARTED("Started"),
    PERSONALIZATION("Personalization"),
    PERSONALIZATION_FAILED("Personalization failed"),
    SETUP_INIT("Setup INIT"),
    SETUP_CDM("Setup CDM"),
    SETUP_PERSONALIZE("Setup PERSONALIZE");

    private final String eventName;

    EventType(String eventName) {
      this.eventName = eventName;
    }

    public String eventName() {
      return eventName;
    }
  }

  EventType eventType();

  Map<String, ? extends Number> increments();

  Map<String, Object> properties();
}
