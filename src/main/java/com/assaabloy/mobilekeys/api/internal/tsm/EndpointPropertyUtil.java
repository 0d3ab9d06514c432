/*
 * Gathers app, device, endpoint and secure element facts into one map of string values keyed by
 * EndpointApiProperty, as sent in the migration acknowledgement. propertiesForEndpoint creates a
 * TreeMap and fills it through five private helpers, each writing its own keys. The varargs
 * overload only unpacks an InformationHolders. Because the map is a TreeMap on an enum key,
 * entries come out in the enum's declaration order whatever order the helpers run in.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

final class EndpointPropertyUtil {

    private EndpointPropertyUtil() {
    }

    /**
     * A null endpointInfo adds none of these keys, so the result then lacks the algorithm, file
     * system, version, SNMP and endpoint id entries. The two algorithm entries hold the decimal
     * text of their algorithm ids.
     */
    private static void addEndpointSpecificProperties(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> properties) {
        if (endpointInfo != null) {
            properties.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            properties.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            properties.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            properties.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            properties.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            properties.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            properties.put(EndpointApiProperty.SNMP_BUFFER_SIZE, endpointInfo.getSnmpBufferSize());
            // The SNMP engine id and user name are reported only while the endpoint is not
            // personalized.
            if (!endpointInfo.isPersonalized()) {
                properties.put(EndpointApiProperty.SNMP_ENGINE_ID, endpointInfo.getEngineId());
                properties.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            // Verify that endpointId was set in Endpoint.
            if (endpointInfo.getEndpointId() != null && !endpointInfo.getEndpointId().equals("0")) {
                // Reached only for a non-null id other than the string "0"; in every other case
                // the key is absent rather than empty.
                properties.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getEndpointId());
            }
        }
    }

    private static void addPropertiesFromApiConfiguration(ApiConfiguration apiConfiguration, Map<EndpointApiProperty, String> properties) {
        properties.put(EndpointApiProperty.APPLICATION_VERSION, apiConfiguration.applicationDescription());
        properties.put(EndpointApiProperty.APPLICATION_ID, apiConfiguration.applicationId());
    }

    /**
     * Only PUSH_ID entries are kept and every other key is ignored. If several PUSH_ID entries
     * appear, the last one wins because put replaces the value. The array itself must not be null,
     * and an empty array adds nothing.
     */
    private static void addPropertiesFromApplicationProperties(
            ApplicationProperty[] applicationProperties, Map<EndpointApiProperty, String> properties) {
        for (ApplicationProperty applicationProperty : applicationProperties) {
            if (applicationProperty.key() == ApplicationProperty.Key.PUSH_ID) {
                properties.put(EndpointApiProperty.PUSH_ID, applicationProperty.value());
            }
        }
    }

    /**
     * Boolean capabilities are stored as the text "true" or "false". deviceHelper is dereferenced
     * for every key, so it must be non-null.
     */
    private static void addPropertiesFromServerCommunicationData(
            DeviceHelper deviceHelper, Map<EndpointApiProperty, String> properties) {
        properties.put(EndpointApiProperty.OS_VERSION, deviceHelper.getMobileOSVersion());
        properties.put(EndpointApiProperty.PUSH_PROVIDER, deviceHelper.pushProvider());
        properties.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString((deviceHelper.bleCapability())));
        properties.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(deviceHelper.hceCapability()));
        properties.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(deviceHelper.nfcCapability()));
        properties.put(EndpointApiProperty.OPEN_MOBILE_API, deviceHelper.openMobileApi());
        properties.put(EndpointApiProperty.DEVICE_MANUFACTURER, deviceHelper.getDeviceManufacturer());
        properties.put(EndpointApiProperty.DEVICE_MODEL, deviceHelper.getDeviceModel());
        properties.put(EndpointApiProperty.SIM_OPERATOR, deviceHelper.getSimOperatorName());
        properties.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(deviceHelper.rootDetected()));
        properties.put(EndpointApiProperty.MOBILE_SDK_VERSION, deviceHelper.getMobileSdkVersion());
        properties.put(EndpointApiProperty.ACCESS_TOKEN, deviceHelper.getEndpointAccessToken());
    }

    /**
     * The secure element type is stored by its enum constant name.
     */
    private static void addSecureElementAppletProperties(SecureElementApplet applet, Map<EndpointApiProperty, String> properties) {
        properties.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, applet.getSecureElementType().name());
        properties.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, applet.ssdDiversificationData());
        properties.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, applet.issuerId());
    }

    /**
     * Only endpointInfo may be null, because the other objects are read unconditionally. Example:
     * with a null endpointInfo and no application properties, the map holds the 2 configuration
     * entries, the 12 device entries and the 3 secure element entries, 17 in all.
     */
    public static Map<EndpointApiProperty, String> propertiesForEndpoint(EndpointInfo endpointInfo, DeviceHelper deviceHelper,
                                                                         ApiConfiguration apiConfiguration, SecureElementApplet seApplet,
                                                                         ApplicationProperty[] applicationProperties) {
        Map<EndpointApiProperty, String> properties = new TreeMap<>();

        addPropertiesFromApiConfiguration(apiConfiguration, properties);
        addPropertiesFromApplicationProperties(applicationProperties, properties);
        addPropertiesFromServerCommunicationData(deviceHelper, properties);
        addEndpointSpecificProperties(endpointInfo, properties);
        addSecureElementAppletProperties(seApplet, properties);

        return properties;
    }

    /**
     * Called with no properties, this passes an empty array, so no PUSH_ID entry is added.
     */
    public static Map<EndpointApiProperty, String> propertiesForEndpoint(InformationHolders informationHolders,
                                                                         ApplicationProperty... applicationProperties) {
        return EndpointPropertyUtil.propertiesForEndpoint(
                informationHolders.getEndpointInfo(),
                informationHolders.getDeviceHelper(),
                informationHolders.getApiConfiguration(),
                informationHolders.getApplet(),
                applicationProperties);
    }
}
