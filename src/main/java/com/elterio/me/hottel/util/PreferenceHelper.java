/*
 * Typed read and write helpers over one private SharedPreferences file, plus the key names and
 * login-type codes the app stores in it. The file name is derived once, in the constructor, from
 * the last segment of the package name. Each call fetches the preferences object again. Writes use
 * commit, so they finish on the calling thread before returning.
 */
package com.elterio.me.hottel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    /**
     * Key names for entries in the preferences file; these strings are what is actually stored on
     * disk.
     */
    public static final String USER_ID = "user_id";
    public static final String LOGIN_ALREADY = "login_already";
    public static final String LOGIN_VIA_FACEBOOK = "facebook";
    public static final String LOGIN_VIA_KAKAO = "kakaotalk";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ACCESS_EXPIRES = "access_expires";
    public static final String SERVER_API_TOKEN = "api_token";
    public static final String LOGIN_TYPE = "login_type";
    public static final String UPDATE_CHECK = "update_check";
    public static final String HOTTEL_USERKEY = "hottel_userkey";

    /**
     * Integer login-type codes. This class stores and returns them without interpreting them.
     */
    public static final int LOGIN_FACEBOOK = 0x01;
    public static final int LOGIN_KAKAOTALK = 0x02;
    public static final int LOGIN_FACEBOOK_ACCOUNTKIT_PHONE = 0x03;
    public static final int LOGIN_FACEBOOK_ACCOUNTKIT_EMAIL = 0x04;

    private Context context;
    private String preferenceName;

    public PreferenceHelper(Context context) {
        this.context = context;

        preferenceName = getPreferenceName(context);
    }

    /**
     * Missing keys read as false. Reading a key stored under another type throws
     * ClassCastException.
     */
    public boolean getBooleanPreferences(String name) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getBoolean(name, false);
    }

    public boolean getBooleanPreferences(String name, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getBoolean(name, defValue);
    }

    /**
     * Missing keys read as 0, so 0 cannot be told apart from "never set".
     */
    public int getIntPreferences(String name) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getInt(name, 0);
    }

    public int getIntPreferences(String name, int defValue) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getInt(name, defValue);
    }

    public long getLongPreferences(String name, long defValue) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getLong(name, defValue);
    }

    /**
     * Example: a package "a.b.c" splits into {a, b, c} and gives "cpreference". A package with no
     * dots gives the whole name plus "preference".
     */
    public String getPreferenceName(Context context) {
        String[] pathTokens = context.getPackageName().split("\\.");
        if (pathTokens != null) {
            return pathTokens[pathTokens.length - 1] + "preference";
        } else {
            return "preference";
        }
    }

    public String getStringPreferences(String name, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return pref.getString(name, defValue);
    }

    /**
     * Wipes every key in this file at once, including tokens and login state.
     */
    public void removeAll() {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /**
     * The overload is chosen by the argument's static type. An int must be read back with
     * getIntPreferences and a long with getLongPreferences, or the read throws ClassCastException.
     */
    public void setPreferences(String name, int value) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(name, value);
        ed.commit();
    }

    public void setPreferences(String name, long value) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong(name, value);
        ed.commit();
    }

    public void setPreferences(String name, String value) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(name, value);
        ed.commit();
    }

    public void setPreferences(String name, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean(name, value);
        ed.commit();
    }
}
