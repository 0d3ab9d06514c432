/*
 * Wraps one named SharedPreferences file with synchronized typed getters and setters, so calls on
 * one helper run one at a time. Each write opens a new editor and commits it at once, so the
 * change is written when the method returns. Reads fall back to the given default when a key is
 * absent.
 */
package com.vellatra.recointelligence.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefsHelper {

    protected Context context;
    protected SharedPreferences prefs;
    /**
     * Holds only the editor of the latest write; each write replaces it.
     */
    protected SharedPreferences.Editor editor;

    public PrefsHelper(Context context, String name) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = this.context.getSharedPreferences(name, 0);
    }

    public synchronized void clearAll() {
        editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public synchronized boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * A key stored under another type makes these getters throw ClassCastException; SdkPrefs
     * catches this for its long lookups.
     */
    public synchronized float get(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public synchronized int get(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public synchronized long get(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public synchronized String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public synchronized boolean get(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public synchronized Map<String, ?> getAll() {
        return prefs.getAll();
    }

    /**
     * Returns a fresh set, so a caller may remove keys while looping over it, as RegionListStore
     * does.
     */
    public synchronized Set<String> getAllKeys() {
        Set<String> keys = new HashSet<>();

        for (Map.Entry<String, ?> entry : getAll().entrySet()) {
            keys.add(entry.getKey());
        }

        return keys;
    }

    public synchronized void remove(String key) {
        editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public synchronized void set(String key, float value) {
        editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized void set(String key, int value) {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void set(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void set(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public synchronized void set(String key, boolean value) {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
