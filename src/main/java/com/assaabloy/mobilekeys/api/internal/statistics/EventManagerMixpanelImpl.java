/*
 * EventManager that forwards statistics to the Mixpanel library. The constructor builds an
 * EventConfig filter and identifies the user with an id kept in shared preferences. It also
 * registers app name, SDK version and a device grouping as super properties, which are sent with
 * every later event. sendEvent passes on only events the filter allows, applying their increments
 * to the people profile and tracking their properties. startup and setEndpoint add environment and
 * endpoint super properties, and startup reports a StartupEvent only when the grouping or key
 * count differs from the last reported state.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.device.AndroidDeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManagerMixpanelImpl implements EventManager {

  private static final String THE_TOKEN = "YOUR_MIXPANEL_TOKEN";
  private static final Logger LOGGER = LoggerFactory.getLogger(EventManagerMixpanelImpl.class);
  private static final String APPLICATION_NAME = "App name";
  private static final String SDK_VERSION = "SDK version";
  private static final String VERSION_GROUP = "Version group";
  static final String KEY_COUNT = "Key count";

  private final DeviceHelper deviceHelper;
  private final EventConfig eventConfig;

  private final MixpanelAPI api;
  private final StartupDeviceState startupDeviceState;

  public EventManagerMixpanelImpl(Context applicationContext, DeviceHelper deviceHelper,
      String appId) {
    // deviceHelper must be assigned before initializeMixPanel runs, because that method reads it
    // for the SDK version and grouping.
    this.deviceHelper = deviceHelper;
    this.eventConfig = new EventConfig(applicationContext, appId);

    this.api = initializeMixPanel(applicationContext, appId);
    this.startupDeviceState = new StartupDeviceState(getGrouping(deviceHelper),
        AndroidDeviceHelper.getDeviceProperties(applicationContext));
  }

  /**
   * Puts each non-null value both on the people profile and into properties, which callers then
   * register as super properties.
   */
  private void addPropertiesToMap(String applicationId, String environment,
      Map<String, Object> properties) {
    if (environment != null) {
      api.getPeople().set("Environment", environment);
      properties.put("Environment", environment);
    }
    if (applicationId != null) {
      api.getPeople().set("Endpoint", environment + "_" + applicationId);
      properties.put("Endpoint", environment + "_" + applicationId);
    }
  }

  /**
   * Pipe-joined device description (manufacturer|model|OS version|SDK version), also used as the
   * prefix of the startup state string.
   */
  private String getGrouping(DeviceHelper deviceHelper) {
    return deviceHelper.getDeviceManufacturer() + "|"
        + deviceHelper.getDeviceModel() + "|"
        + deviceHelper.getMobileOSVersion() + "|"
        + deviceHelper.getMobileSdkVersion();
  }

  private MixpanelAPI initializeMixPanel(Context applicationContext, String appId) {
    MixpanelAPI api = MixpanelAPI.getInstance(applicationContext, THE_TOKEN);

    String distinctId = readPeopleIdentifier(applicationContext);
    api.getPeople().identify(distinctId);
    api.identify(distinctId);

    Map<String, Object> defaults = new HashMap<>();
    defaults.put(APPLICATION_NAME, appId);
    defaults.put(SDK_VERSION, deviceHelper.getMobileSdkVersion());
    defaults.put(VERSION_GROUP, getGrouping(deviceHelper));
    api.registerSuperPropertiesMap(defaults);

    return api;
  }

  /**
   * Creates a random UUID on first use and stores it under PEOPLE_ID, so later launches reuse the
   * same id; commit() writes it synchronously before it is returned.
   */
  private String readPeopleIdentifier(Context applicationContext) {
    SharedPreferences sharedPreferences = applicationContext
        .getSharedPreferences("SDK_EVENT", Context.MODE_PRIVATE);

    String distinctId = sharedPreferences.getString("PEOPLE_ID", null);
    if (distinctId == null) {
      distinctId = UUID.randomUUID().toString();
      sharedPreferences.edit().putString("PEOPLE_ID", distinctId).commit();
    }
    return distinctId;
  }

  @Override
  public void initializeTimedEvent(StatisticsEvent.EventType type) {
    api.timeEvent(type.eventName());
  }

  @Override
  public void sendEvent(StatisticsEvent statisticsEvent) {
    if (eventConfig.allows(statisticsEvent)) {
      // Increments adjust people-profile counters, e.g. +1 on Key count for a KeyIssueEvent and -1
      // for a KeyRevokeEvent.
      Map<String, ? extends Number> increments = statisticsEvent.increments();
      if (!increments.isEmpty()) {
        api.getPeople().increment(increments);
      }
      Map<String, Object> properties = statisticsEvent.properties();
      // Hours are truncated, e.g. 5,400,000 ms gives 1, and the value is written into the event's
      // own properties map.
      properties.put("Running time h",
          TimeUnit.MILLISECONDS.toHours(deviceHelper.runningForMillis()));
      LOGGER.debug("Sending {} event to Mixpanel", statisticsEvent.eventType());
      api.trackMap(statisticsEvent.eventType().eventName(), properties);
    }
  }

  @Override
  public void setEndpoint(String applicationId, String environment) {
    HashMap<String, Object> knownData = new HashMap<>();
    addPropertiesToMap(applicationId, environment, knownData);

    api.registerSuperPropertiesMap(knownData);
  }

  @Override
  public void startup(String applicationId, String environment, int keyCount) {
    HashMap<String, Object> knownData = new HashMap<>();
    addPropertiesToMap(applicationId, environment, knownData);

    // The absolute key count is set on every startup, while issue and revoke events move it by one
    // in between.
    api.getPeople().set(KEY_COUNT, keyCount);

    api.registerSuperPropertiesMap(knownData);

    // The startup event goes through the same filter as any other event.
    if (startupDeviceState.deviceStateChanged(keyCount)) {
      sendEvent(new StartupEvent(keyCount));
    }
  }
}
