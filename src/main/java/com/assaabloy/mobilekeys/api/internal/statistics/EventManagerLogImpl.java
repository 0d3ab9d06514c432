/*
 * EventManager that sends nothing and only logs each call, at info level for startup and sendEvent
 * and at debug level for endpoint and timer calls.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManagerLogImpl implements EventManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventManagerLogImpl.class);

  @Override
  public void startup(String applicationId, String environment,
      int keyCount) {
    LOGGER.info("Startup event, endpoint {}, environment: {}, keyCount {}", applicationId,
        environment, keyCount);
  }

  @Override
  public void sendEvent(StatisticsEvent statisticsEvent) {
    // Only the display name is logged, not the event's properties or increments.
    LOGGER.info("Send event {}", statisticsEvent.eventType().eventName());
  }

  @Override
  public void setEndpoint(String applicationId, String environment) {
    LOGGER.debug("Set endpoint: {}, environment: {}", applicationId, environment);
  }

  @Override
  public void initializeTimedEvent(StatisticsEvent.EventType eventType) {
    LOGGER.debug("Starting event timer for event type {}", eventType);
  }
}
