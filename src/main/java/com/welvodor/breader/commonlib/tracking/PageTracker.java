/*
 * Sends all analytics calls down one path. Every onEvent overload, and the onEventWithParam and
 * trackEvent aliases, end in the three-argument onEvent. That method formats the event name with
 * its parameter map and writes it to the debug log and to the ad manager's debug log. Page resume
 * and pause write only the activity's simple class name. None of these methods reads its Context
 * argument.
 */
package com.welvodor.breader.commonlib.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.welvodor.breader.commonlib.advertisement.AdManager;

import java.util.HashMap;

/**
 * Analytics facade: events and page visits go to the log and, when debug info is on, to the
 * debug log.
 */
public class PageTracker {
    private static final String TAG = "PageTracker";

    public static void onEvent(Context context, String event) {
        onEvent(context, event, null);
    }

    public static void onEvent(Context context, String event, String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        onEvent(context, event, params);
    }

    public static void onEvent(Context context, String event, HashMap<String, String> params) {
        // With no map only the name is logged; otherwise the map's toString is appended, so event
        // "open" with key "from" and value "home" logs "open {from=home}".
        String entry = params == null ? event : event + " " + params;
        Log.d(TAG, entry);
        AdManager.logDebug("event " + entry);
    }

    public static void onEventWithParam(Context context, String event, String key, String value) {
        onEvent(context, event, key, value);
    }

    public static void trackEvent(Context context, String event, String key, String value) {
        onEvent(context, event, key, value);
    }

    public static void onPageResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPagePause(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }
}
