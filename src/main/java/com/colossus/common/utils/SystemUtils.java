package com.colossus.common.utils;

import android.app.Activity;
import android.content.Context;

import com.colossus.common.CommonLib;

/**
 * App version and the day/night window brightness.
 */
public class SystemUtils {

    /**
     * The manifest's versionName, or "" when it cannot be read.
     */
    public static String getVersionName() {
        try {
            Context context = CommonLib.appContext;
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Dims the window to the given brightness (0 to 255) for night reading.
     */
    public static void applyNightMode(Activity activity, int brightness) {
        CommonUtils.setBrightness(activity, brightness);
    }

    /**
     * Returns the window to the system brightness.
     */
    public static void applyDayMode(Activity activity) {
        CommonUtils.useSystemBrightness(activity);
    }
}
