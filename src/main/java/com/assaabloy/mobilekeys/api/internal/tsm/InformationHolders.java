/*
 * Holds, in final fields, the four collaborators that endpoint property collection and migration
 * need, so they travel as one argument. MigrateTask and EndpointPropertyUtil read them back
 * through the getters. The constructor does no null checks, so a getter can return null, and
 * EndpointPropertyUtil copes with null only for the endpoint info.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementApplet;

public class InformationHolders {
    private final EndpointInfo endpointInfo;
    private final DeviceHelper deviceHelper;
    private final ApiConfiguration apiConfiguration;
    private final SecureElementApplet applet;

    public InformationHolders(EndpointInfo endpointInfo, DeviceHelper deviceHelper,
                              ApiConfiguration apiConfiguration, SecureElementApplet applet) {
        this.endpointInfo = endpointInfo;
        this.deviceHelper = deviceHelper;
        this.apiConfiguration = apiConfiguration;
        this.applet = applet;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public SecureElementApplet getApplet() {
        return applet;
    }

    public DeviceHelper getDeviceHelper() {
        return deviceHelper;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }
}
