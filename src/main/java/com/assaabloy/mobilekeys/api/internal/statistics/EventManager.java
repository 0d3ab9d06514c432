/*
 * Contract for recording statistics: a startup report, single events, endpoint details and
 * starting a timer for an event type.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

public interface EventManager {

  void startup(String applicationId, String environment, int keyCount);

  void sendEvent(StatisticsEvent statisticsEvent);

  void setEndpoint(String applicationId, String environment);

  void initializeTimedEvent(StatisticsEvent.EventType eventType);
}
