/*
 * Key type of the property maps in MigrationAcknowledgement and UpdateProperties. Because the
 * declared order matters, inserting or reordering constants changes any ordinal or EnumMap order
 * built on them, so new names belong at the end.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * The names under which the endpoint reports its properties to the key server, in the order they
 * are sent and checksummed.
 */
public enum EndpointApiProperty {
    APPLICATION_ID,
    APPLICATION_VERSION,
    PUSH_ID,
    OS_VERSION,
    PUSH_PROVIDER,
    BLE_CAPABILITY,
    HCE_CAPABILITY,
    NFC_CAPABILITY,
    OPEN_MOBILE_API,
    DEVICE_MANUFACTURER,
    DEVICE_MODEL,
    SIM_OPERATOR,
    ROOT_DETECTED,
    MOBILE_SDK_VERSION,
    ACCESS_TOKEN,
    HASH_ALG,
    ENC_ALG,
    FILE_SYSTEM_SIZE,
    SEOS_VERSION,
    TOOLS_VERSION,
    FILE_SYSTEM_VERSION,
    SNMP_BUFFER_SIZE,
    SNMP_ENGINE_ID,
    SNMP_USERNAME,
    ENDPOINT_ID,
    SECURE_ELEMENT_TYPE,
    SSD_DIVERSIFICATION_DATA,
    SECURE_ELEMENT_ISSUER_ID
}
