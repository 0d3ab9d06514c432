/*
 * Holds the set of event names EventConfig lets through; Gson can fill it from JSON.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Set;

class EventThrottle {

  private final Set<String> events;

  EventThrottle(Set<String> events) {
    this.events = events;
  }

  Set<String> getEvents() {
    return events;
  }
}
