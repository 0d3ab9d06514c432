/*
 * Setup PERSONALIZE event recording the HTTP status, a Status property and the poll count passed
 * in.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;

import java.util.AbstractMap;

public class SetupPersonalizeEvent extends StatisticsEventImpl {

  private static final String HTTP_STATUS = "HTTP Status";
  private static final String STATUS = "Status";
  private static final String POLL_COUNT = "Poll count";

  /**
   * Status is the number 0 here, while the constructor that takes an error records the error's
   * enum name; both keep the HTTP status and poll count.
   */
  public SetupPersonalizeEvent(int httpStatusCode, int pollCount) {
    super(EventType.SETUP_PERSONALIZE, new AbstractMap.SimpleEntry<>(HTTP_STATUS, httpStatusCode),
        new AbstractMap.SimpleEntry<>(STATUS, 0),
        new AbstractMap.SimpleEntry<>(POLL_COUNT, pollCount));
  }

  public SetupPersonalizeEvent(int httpStatusCode, MobileKeysErrorCode error, int pollCount) {
    super(EventType.SETUP_PERSONALIZE, new AbstractMap.SimpleEntry<>(HTTP_STATUS, httpStatusCode),
        new AbstractMap.SimpleEntry<>(STATUS, error.name()),
        new AbstractMap.SimpleEntry<>(POLL_COUNT, pollCount));
  }
}
