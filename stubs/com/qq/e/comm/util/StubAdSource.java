// Stand-in for the GDT ad SDK (com.qq.e.*): shared by the stand-in ad classes. It makes plain ads
// from the request (title from the position id, an image on the app's API host, which is the stub
// server in runs and tests) and delivers every result on the main thread. Test hook: setNoAd(true)
// makes every load answer "no ad".
package com.qq.e.comm.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.welvodor.breader.commonlib.external.CommonConfig;

public final class StubAdSource {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean noAd;

    private StubAdSource() {
    }

    /** Test hook: while true, every ad load answers "no ad". */
    public static void setNoAd(boolean value) {
        noAd = value;
    }

    public static boolean isNoAd() {
        return noAd;
    }

    public static AdError noAdError() {
        return new AdError(5004, "no ad");
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    public static String title(String posId, int index) {
        return "Ad " + posId + " #" + (index + 1);
    }

    public static String desc(String appId) {
        return "A sample ad for app " + appId;
    }

    public static String imageUrl() {
        return CommonConfig.getApiHost() + "/files/ad/ad.png";
    }

    /** A plain placeholder view: white text on an orange block. */
    public static TextView adView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFFE67E22);
        return view;
    }
}
