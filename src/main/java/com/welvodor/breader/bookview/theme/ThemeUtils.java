package com.welvodor.breader.bookview.theme;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.R;

/**
 * Day and night skins of the reader menu. The skin is chosen by applyDaySkin/applyNightSkin and
 * painted onto views by the refresh methods; isNightMode tells the saved reading mode.
 */
public class ThemeUtils {

    private static final int DAY_PANEL = 0xF2FFFFFF, DAY_TEXT = 0xFF333333, DAY_ACCENT = 0xFFF34934;
    private static final int NIGHT_PANEL = 0xF21E1E1E, NIGHT_TEXT = 0xFF8A8A8A, NIGHT_ACCENT = 0xFF9E3A2E;

    private static boolean nightSkin;

    public static boolean isNightMode() {
        return PreferenceUtils.getBoolean("SettingThemeNight", false);
    }

    /**
     * The skins paint views only: they need no activity.
     */
    public static void setActivity(Activity activity) {
    }

    /**
     * Paints the whole menu in the skin of the saved reading mode.
     */
    public static void applyTheme(View menuRoot) {
        if (isNightMode()) {
            applyNightSkin();
        } else {
            applyDaySkin();
        }
        refreshMenuView(menuRoot);
        refreshSettingView(menuRoot);
    }

    public static void applyNightSkin() {
        setSkin(true);
    }

    public static void applyDaySkin() {
        setSkin(false);
    }

    private static void setSkin(boolean night) {
        nightSkin = night;
    }

    public static void refreshMenuView(View menuRoot) {
        paint(menuRoot.findViewById(R.id.ly_menu_top_view));
        paint(menuRoot.findViewById(R.id.fy_menu_bottom_view));
        paint(menuRoot.findViewById(R.id.fy_menu_listen_view));
    }

    public static void refreshSettingView(View menuRoot) {
        paint(menuRoot.findViewById(R.id.fy_menu_setting_view));
    }

    public static void refreshPopupView(View popupView) {
        paint(popupView);
    }

    public static void resetVoiceButtons(Button v0, Button v1, Button vs) {
        for (Button b : new Button[]{v0, v1, vs}) {
            b.setSelected(false);
            b.setTextColor(nightSkin ? NIGHT_TEXT : DAY_TEXT);
        }
    }

    /**
     * voice 0, 1 and 3 select v0, v1 and vs.
     */
    public static void selectVoiceButton(int voice, Button v0, Button v1, Button vs) {
        Button b = voice == 0 ? v0 : voice == 1 ? v1 : vs;
        b.setSelected(true);
        b.setTextColor(nightSkin ? NIGHT_ACCENT : DAY_ACCENT);
    }

    private static int panelColor() {
        return nightSkin ? NIGHT_PANEL : DAY_PANEL;
    }

    /**
     * Panel background on the container, skin text colour on its plain text views. Buttons keep
     * the colours their own state gives them.
     */
    private static void paint(View panel) {
        if (panel == null) {
            return;
        }
        panel.setBackgroundColor(panelColor());
        paintText(panel);
    }

    private static void paintText(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                paintText(group.getChildAt(i));
            }
        } else if (v instanceof TextView && !(v instanceof Button)) {
            ((TextView) v).setTextColor(nightSkin ? NIGHT_TEXT : DAY_TEXT);
        }
    }
}
