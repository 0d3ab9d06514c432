/*
 * Setup CDM event recording the HTTP status code and a Status property.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;

import java.util.AbstractMap;

public class SetupCdmEvent extends StatisticsEventImpl {

  private static final String HTTP_STATUS = "HTTP Status";
  private static final String STATUS = "Status";

  /**
   * The success form records Status as the number 0, and the failure form records the error code's
   * enum name instead.
   */
  public SetupCdmEvent(int httpStatusCode) {
    super(EventType.SETUP_CDM, new AbstractMap.SimpleEntry<>(HTTP_STATUS, httpStatusCode),
        new AbstractMap.SimpleEntry<>(STATUS, 0));
  }

  public SetupCdmEvent(int httpStatusCode, MobileKeysErrorCode error) {
    super(EventType.SETUP_CDM, new AbstractMap.SimpleEntry<>(HTTP_STATUS, httpStatusCode),
        new AbstractMap.SimpleEntry<>(STATUS, error.name()));
  }
}
