/*
 * Personalization failure event recording the invitation code and the error code's enum name as
 * Status.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public class PersonalizationFailEvent extends StatisticsEventImpl {

  private static final String INVITATION_CODE = "Invitation code";
  private static final String STATUS = "Status";
  private static final String PERSONALIZATION_FAILED_COUNT = "Personalization failed count";

  public PersonalizationFailEvent(String invitationCode, MobileKeysErrorCode error) {
    super(EventType.PERSONALIZATION_FAILED,
        new AbstractMap.SimpleEntry<>(INVITATION_CODE, invitationCode),
        new AbstractMap.SimpleEntry<>(STATUS, error.name()));
  }

  @Override
  public Map<String, ? extends Number> increments() {
    return Collections.singletonMap(PERSONALIZATION_FAILED_COUNT, 1);
  }
}
