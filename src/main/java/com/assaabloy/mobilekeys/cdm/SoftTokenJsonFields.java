/*
 * Field names, action values and the version string used in the soft-token client's JSON messages;
 * the DGI_ names key the entries inside an injectData payload's data object.
 */
package com.assaabloy.mobilekeys.cdm;

public class SoftTokenJsonFields {
    public static final String COE_ACTION_SCRIPT_VERSION = "v1";

    public static final String JSON_FIELD_ACTION = "action";
    public static final String JSON_FIELD_VERSION = "version";

    public static final String KEYESTABLISHMENT_ACTION = "keyestablishment";

    /**
     * Holds the same string as KEYESTABLISHMENT_ACTION, so the reply to a key-establishment
     * message carries the identical action value.
     */
    public static final String KEYESTABLISHMENTRESPONSE_ACTION = "keyestablishment";
    public static final String JSON_FIELD_KEY = "key";
    public static final String JSON_FIELD_KEY_ID = "kid";
    public static final String JSON_FIELD_KEY_TYPE = "kty";
    public static final String JSON_FIELD_KEY_CURVE = "crv";
    public static final String JSON_FIELD_KEY_PUBX = "x";
    public static final String JSON_FIELD_KEY_PUBY = "y";
    public static final String JSON_FIELD_KEY_ALGORITHM = "alg";
    public static final String JSON_FIELD_SERVER_SESSIONID = "serversessionid";
    public static final String JSON_FIELD_MESSAGEID = "messageid";

    public static final String INJECT_DATA_ACTION = "injectData";
    public static final String JSON_FIELD_DATA = "data";
    /**
     * Name of the base64url wrapped key inside each DGI_0057 and DGI_0067 key object.
     */
    public static final String JSON_FIELD_DGI_KEY_VALUE = "value";
    public static final String JSON_FIELD_DGI_USERNAME = "DGI_0035";
    public static final String JSON_FIELD_DGI_ENGINE_ID = "DGI_0013";

    public static final String JSON_FIELD_DGI_MAC_KEY = "DGI_0067";
    public static final String JSON_FIELD_DGI_ENC_KEY = "DGI_0057";
}
