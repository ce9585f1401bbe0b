// Stand-in for the ImmersionBar library (given obfuscated names): one instance per activity that
// applies status-bar colour and alpha, dark status-bar icons, fitsSystemWindows and the soft input mode.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public class d {

    private static final Map<Activity, d> BARS = new WeakHashMap<>();
    private final Activity activity;
    private int colorRes = android.R.color.transparent;
    private float alpha;
    private boolean darkFont;
    private float darkFontAlpha;
    private boolean keyboardEnable;
    private int softInputMode;
    private boolean fitsSystemWindows;

    private d(Activity activity) {
        this.activity = activity;
    }

    public static synchronized d a(Activity activity) {
        d bar = BARS.get(activity);
        if (bar == null) {
            bar = new d(activity);
            BARS.put(activity, bar);
        }
        return bar;
    }

    /** Status-bar colour (a colour resource). */
    public d a(int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    /** How far the status-bar colour is darkened toward black (0 = as is). */
    public d a(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /** Dark status-bar icons; where the system can't draw them, the colour is darkened by darkFontAlpha. */
    public d a(boolean darkFont, float darkFontAlpha) {
        this.darkFont = darkFont;
        this.darkFontAlpha = darkFontAlpha;
        return this;
    }

    public d a(boolean keyboardEnable, int softInputMode) {
        this.keyboardEnable = keyboardEnable;
        this.softInputMode = softInputMode;
        return this;
    }

    public d a(boolean fitsSystemWindows) {
        this.fitsSystemWindows = fitsSystemWindows;
        return this;
    }

    /** Applies the settings to the activity's window. */
    public void a() {
        Window window = activity.getWindow();
        boolean lightBar = darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        float darken = darkFont && !lightBar ? Math.max(alpha, darkFontAlpha) : alpha;
        int color = activity.getResources().getColor(colorRes);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - darken)),
                (int) (Color.green(color) * (1 - darken)), (int) (Color.blue(color) * (1 - darken))));
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(lightBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        decor.findViewById(android.R.id.content).setFitsSystemWindows(fitsSystemWindows);
        if (keyboardEnable) {
            window.setSoftInputMode(softInputMode);
        }
    }

    /** Releases this activity's instance. */
    public void b() {
        synchronized (d.class) {
            BARS.remove(activity);
        }
    }
}
