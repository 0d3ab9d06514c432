/*
 * Shared constants and two mutable static settings for the SDK: preference names, known region
 * identifiers, version values passed to the native layer, and network and timing values.
 */
package com.vellatra.recointelligence;

import java.util.Arrays;
import java.util.HashSet;

public class RecoConstants {

    /***********************************************
     * RECOIntelligence management
     ***********************************************/
    public static final String USER_PREF = "UserPref";
    /**
     * Mutable and null until assigned at runtime. configure in both RECOIntelligence and the
     * service passes its current value to the native layer.
     */
    public static String USER_ID = null;

    public static final String VENUE_PREF = "VenuePref";
    public static final String REGION_PREF = "RegionPref";
    public static final String REGION_LIST_PREF = "RegionListPref";

    public static final HashSet<String> DISCONT_MODELS = new HashSet<>(Arrays.asList("IM-.+L", "Nexus 4", "Nexus 7", "Nexus 5X", "SM-G710L", "SM-N910L", "SM-G900L", "LG-D329L", "LG-F180L", "LG-F320L"));
    public static final String VENUE_UUID = "328228AD-CD49-4A58-B7BC-28D8D8A74E34";
    public static final String TEST_UUID = "C9138A39-FAB0-4648-B844-592F56B7ACDD";
    public static final String VENUE_ID = "VENUE REGION";
    public static final String TEST_ID = "TEST VENUE REGION";
    public static final int USER_ID_LENGTH = 12;

    /**
     * SDK_VERSION is the integer sent in the native configuration, and SDK_VERSION_STRING is what
     * getSdkVersion returns.
     */
    public static final int SDK_VERSION = 5;
    public static final String SDK_VERSION_NAME = "v2";
    public static final String SDK_VERSION_STRING = "v2.1.4";

    public static final int APPKEY_LENGTH = 32;
    /**
     * Both are in milliseconds: 3600000 is one hour and 10000 is ten seconds.
     */
    public static final long MAX_REGION_DURATION = 3600000L;
    public static final long REGION_EXPIRATION = 10000L;
    /**
     * RequestBuilder defaults: two retries after the first attempt, each waiting up to 15000 ms.
     */
    public static final int NETWORK_MAX_RETRY = 2;
    public static final int NETWORK_TIMEOUT_INTERVAL_MILLIS = 15000;

    /**
     * Milliseconds, so 1 s and 3 s.
     */
    public static final long SCAN_TIME = 1000L;
    public static final long SLEEP_TIME = 3000L;

    /**
     * Mutable static, false unless changed at runtime.
     */
    public static boolean SCAN_RECO_ONLY = false;
}
