package com.colossus.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.colossus.common.CommonLib;

/**
 * Reads and writes the app's settings in one SharedPreferences store, so a value put under a key
 * by one overload is read back by the matching getter elsewhere.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "common_preferences";

    private static SharedPreferences prefs() {
        return CommonLib.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key has no value.
     */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static int get(String key, int defValue) {
        return getInt(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void put(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }
}
