/*
 * Decides which statistics events may be sent by keeping a set of allowed event names.
 * Construction loads the set saved in shared preferences, or every EventType name if none is
 * saved. It then starts a background GET to a device-specific URL and, on a usable reply, swaps in
 * and saves the server's set. allows() checks an event's name against whichever set is current
 * when it is called.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.assaabloy.mobilekeys.api.internal.ThunderhoofUrl;
import com.assaabloy.mobilekeys.api.internal.device.AndroidDeviceHelper;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.http.SeosTsmCommunicationException;
import com.assaabloy.mobilekeys.api.internal.util.FileVersionReader;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventConfig {

  /**
   * Shared-preferences key that stores the allowed name set between runs.
   */
  private static final String EVENT_FILTER_KEY = "eventThrottleConfig";
  private static final String PATH = "event-names";
  private static final Logger LOGGER = LoggerFactory.getLogger(EventConfig.class);

  private final String application;
  private final String url;
  private final SharedPreferences sharedPreferences;

  private EventThrottle eventThrottle;

  EventConfig(Context context, String appApplicationId) {
    this.application = appApplicationId;
    this.url = getDeviceSpecificUrl(ThunderhoofUrl.getBaseUrl(context));
    this.sharedPreferences = AndroidDeviceHelper.getDeviceProperties(context);
    initializeConfig();
  }

  EventConfig(Context context, String appApplicationId, String baseUrl) {
    this.application = appApplicationId;
    this.url = getDeviceSpecificUrl(baseUrl);
    this.sharedPreferences = AndroidDeviceHelper.getDeviceProperties(context);
    initializeConfig();
  }

  private Set<String> getDefaultEventThrottle() {
    Set<String> defaultEvents = new HashSet<>();
    for (StatisticsEvent.EventType type : StatisticsEvent.EventType.values()) {
      defaultEvents.add(type.eventName());
    }
    return defaultEvents;
  }

  /**
   * Builds the per-device path, e.g. event-names/<manufacturer>/<model>/<OS release>/<API
   * version>/<application id>/, always ending with a slash.
   */
  private String getDevicePath() {
    return (PATH + "/"
        + Build.MANUFACTURER + "/"
        + Build.MODEL + "/"
        + Build.VERSION.RELEASE + "/"
        + new FileVersionReader().getApiVersion() + "/"
        + application + "/");
  }

  // Returns null when the base url is invalid or the device path cannot be escaped
  private String getDeviceSpecificUrl(String baseUrl) {
    StringBuilder builder = new StringBuilder();
    String devicePath = getDevicePath();
    try {
      // The multi-argument URI constructor percent-escapes characters that are illegal in a path,
      // so a model name with a space gets %20. A port of -1, from a URL with no port, stays as no
      // port.
      URL url = new URL(baseUrl);
      builder.append(
          new URI(url.getProtocol(), null, url.getHost(), url.getPort(),
              url.getPath() + getDevicePath(), null, null)
              .toURL()
              .toExternalForm());
    } catch (MalformedURLException e) {
      LOGGER.error("Base url is invalid: {}", baseUrl, e);
      return null;
    } catch (URISyntaxException e) {
      LOGGER.error("Was not able to escape DevicePath: {}", devicePath, e);
      return null;
    }
    return builder.toString();
  }

  private void initializeConfig() {
    // Start with the stored (or default) throttle, then refresh it from the server
    eventThrottle = new EventThrottle(sharedPreferences.getStringSet(EVENT_FILTER_KEY,
        getDefaultEventThrottle()));

    // A null url means the base url could not be used, so no fetch is made and the stored or
    // default set stays in force.
    if (url != null) {
      // The request runs off the calling thread, and until it finishes allows() answers from the
      // stored or default set.
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... varargs) {
          HttpClient client = new HttpClientImpl();

          try {
            HttpClientResponse res = client.sendRequest(url, null, HttpClient.HttpMethod.GET);
            if (res.isSuccessful()) {
              Gson gson = new Gson();
              // Gson fills the events field from the JSON body, so a reply like
              // {"events":["Unlock","Started"]} leaves only those two names allowed.
              EventThrottle received = gson.fromJson(res.body(), EventThrottle.class);
              // A non-successful response, an empty body or a reply without events leaves the
              // current set untouched.
              if (received != null && received.getEvents() != null) {
                eventThrottle = received;
                // Saving the set lets the next construction start from it before its own fetch
                // completes.
                sharedPreferences
                    .edit()
                    .putStringSet(EVENT_FILTER_KEY, eventThrottle.getEvents())
                    .apply();
              }
            }
          } catch (SeosTsmCommunicationException e) {
            LOGGER.warn("Could not get EventThrottle from server, falling back to previous one",
                e);
          }

          return null;
        }
      }.execute();
    }
  }

  /**
   * An event passes only if the exact display name of its type is in the current set.
   */
  boolean allows(StatisticsEvent event) {
    return eventThrottle.getEvents().contains(event.eventType().eventName());
  }
}
