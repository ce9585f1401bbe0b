// Stand-in for the Baidu ad SDK (com.baidu.mobads.*): the SDK's event log. Events go to the
// Android log under the tag "AdLogUtils" instead of the ad network.
package com.baidu.mobads.utils;

import android.content.Context;
import android.util.Log;

public class AdLogUtils {
    public static void sendEventLog(Context context, String event, String adLogInfo) {
        Log.i("AdLogUtils", event + " " + adLogInfo);
    }
}
