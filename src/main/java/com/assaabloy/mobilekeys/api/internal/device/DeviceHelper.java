/*
 * Contract for device facts and persisted SDK state: hardware capabilities, identity strings, and
 * getter/setter pairs for the invitation code, per-number sync time, migration flag, HCE flag and
 * properties checksum. In AndroidDeviceHelper, generateEndpointAccessToken stores the token that
 * getEndpointAccessToken returns.
 */
package com.assaabloy.mobilekeys.api.internal.device;

public interface DeviceHelper {
	String generateEndpointAccessToken();
	String getDeviceManufacturer();
	String getDeviceModel();
	String getEndpointAccessToken();
	String getLastInvitationCode();
	long getLastSyncTime(String hashedPhoneNumber);
	String getMobileOSVersion();
	String getMobileSdkVersion();
	long getPropertiesChecksum();
    String getSimOperatorName();
	boolean hceCapability();
	boolean migrationNeeded();
	boolean nfcCapability();
	boolean nfcEnabled();
	String openMobileApi();
	String pushProvider();
	boolean rootDetected();
	long runningForMillis();
	void setLastInvitationCode(String invitationCode);
	void setLastSyncTime(String hashedPhoneNumber, long timeMillis);
	void setMigrationNeeded(boolean migrationNeeded);
    void setUsesHce(boolean hceIsActive);
    void updatePropertiesChecksum(long propertiesChecksum);
    boolean usesHce();
	boolean bleCapability();
}
