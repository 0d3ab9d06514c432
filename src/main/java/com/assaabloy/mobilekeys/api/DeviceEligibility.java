/*
 * Decides which NFC and BLE opening experiences the device supports by combining local hardware
 * checks with per-device statistics fetched from a server. checkEligibility resolves the base URL
 * and delegates to doEligibilityCheck. That method issues a GET to the base path extended with
 * manufacturer, model, OS release and API version, and parses the body as ThunderhoofStatistics.
 * defaultEligibility skips the network entirely and uses empty statistics with NORMAL RSSI
 * sensitivity. Every query method is derived from the three immutable fields, with BLE answers
 * gated by local BLE support and NFC gated by host card emulation support.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.BleVersionHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.internal.ThunderhoofUrl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClient;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientImpl;
import com.assaabloy.mobilekeys.api.internal.http.HttpClientResponse;
import com.assaabloy.mobilekeys.api.internal.util.FileVersionReader;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the results of device eligibility checks that determine the device's ability to
 * perform NFC and BLE openings.
 */
public final class DeviceEligibility {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceEligibility.class);
    private static final String CONTENT_TYPE = "application/vnd.assaabloy.seos-mobile-services.mobile-statistics-1.0+json";
    /**
     * Passed as both timeout arguments to HttpClientImpl.
     */
    private static final int HTTP_TIMEOUT = 1000;
    /**
     * Fallback statistics for defaultEligibility, with an empty map and NORMAL as the RSSI
     * sensitivity name.
     */
    private static final ThunderhoofStatistics DEFAULT_SERVER_STATISTICS = new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());

    private final ThunderhoofStatistics thunderhoofStatistics;
    private final boolean deviceSupportsBle;
    private final boolean deviceSupportsHce;

    public static DeviceEligibility checkEligibility(final Context context) throws DeviceEligibilityException {
        String baseUrl = ThunderhoofUrl.getBaseUrl(context);
        return doEligibilityCheck(context, baseUrl);
    }

    public static DeviceEligibility defaultEligibility(Context context) {
        boolean deviceSupportsBle = BleVersionHelper.supportsBle(context);
        boolean deviceSupportsHce = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

        return new DeviceEligibility(DEFAULT_SERVER_STATISTICS, deviceSupportsBle, deviceSupportsHce);
    }

    static DeviceEligibility doEligibilityCheck(final Context context, final String baseUrl) throws DeviceEligibilityException {
        HttpClient client = new HttpClientImpl(CONTENT_TYPE, HTTP_TIMEOUT, HTTP_TIMEOUT);
        boolean deviceSupportsBle = BleVersionHelper.supportsBle(context);
        boolean deviceSupportsHce = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

        HttpClientResponse response;
        try {
            URL url = new URL(baseUrl);
            // The multi-argument URI constructor percent-encodes the appended path, so a model
            // name such as "Model X" becomes "Model%20X"; the query and fragment of the base URL
            // are dropped, and a port of -1 means no port.
            URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + getDevicePath(), null, null);
            response = client.sendRequest(uri.toURL().toExternalForm(), "", HttpClient.HttpMethod.GET);
        } catch (Exception e) {
            throw new DeviceEligibilityException("Failed to load device info", e);
        }

        // A reply that is not successful also fails the check, and the message includes the status
        // and body for diagnosis.
        if (!response.isSuccessful()) {
            throw new DeviceEligibilityException("Failed to load device info, status: " + response.statusCode() + ", body: " + response.body());
        }

        ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(response.body());
        return new DeviceEligibility(statistics, deviceSupportsBle, deviceSupportsHce);
    }

    /**
     * Builds "manufacturer/model/release/apiVersion/" with a trailing slash; the parts are
     * appended raw, and encoding is left to the URI constructor.
     */
    private static String getDevicePath() {
        StringBuilder sb = new StringBuilder();

        sb.append(Build.MANUFACTURER).append("/");
        sb.append(Build.MODEL).append("/");
        sb.append(Build.VERSION.RELEASE).append("/");
        sb.append(new FileVersionReader().getApiVersion()).append("/");

        return sb.toString();
    }

    private DeviceEligibility(ThunderhoofStatistics thunderhoofStatistics, boolean deviceSupportsBle, boolean deviceSupportsHce) {
        this.thunderhoofStatistics = thunderhoofStatistics;
        this.deviceSupportsBle = deviceSupportsBle;
        this.deviceSupportsHce = deviceSupportsHce;
    }

    public boolean bleVerified() {
        // True only when every OpeningType value is verified, so one opening type missing from the
        // statistics makes this false.
        return verifiedBleOpeningTypes().size() == OpeningType.values().length;
    }

    public boolean nfcVerified() {
        // Requires both local host card emulation support and server approval; either one alone is
        // not enough.
        return deviceSupportsHce && thunderhoofStatistics.supportsNfc();
    }

    /**
     * Returns the recommended rssi sensitivity.
     *
     * @return a value of type RssiSensitivity
     */
    public RssiSensitivity recommendedRssiSensitivity() {
        return thunderhoofStatistics.rssiCompensation();
    }

    /**
     * Checks if device is considered compatible for seamless opening experience.
     *
     * @return true if device is compatible for seamless opening experience
     */
    public boolean supportsSeamless() {
        return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
    }

    /**
     * Checks if device is considered compatible for tap opening experience.
     *
     * @return true if device is compatible for tap opening experience
     */
    public boolean supportsTap() {
        // Tap is possible through either verified NFC or BLE proximity opening.
        return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
    }

    /**
     * Checks if device is considered compatible for twist and go opening experience.
     *
     * @return true if device is compatible for twist and go opening experience
     */
    public boolean supportsTwistAndGo() {
        return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
    }

    public Set<OpeningType> verifiedBleOpeningTypes() {
        // Without local BLE support, every BLE-based answer is false whatever the server
        // statistics say.
        if (!deviceSupportsBle) {
            return Collections.emptySet();
        }

        // A fresh set is built on each call, so callers may modify it without affecting later
        // results.
        Set<OpeningType> verified = new HashSet<>();
        for (OpeningType openingType : OpeningType.values()) {
            if (thunderhoofStatistics.supportsOpeningType(openingType)) {
                verified.add(openingType);
            }
        }

        return verified;
    }
}
