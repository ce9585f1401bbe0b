package com.welvodor.breader.bookview.view.menuView;

import com.colossus.common.utils.PreferenceUtils;

/**
 * Colours of the theme the reader shows now, as MenuView saved them.
 */
public class BookViewTheme {

    /**
     * Returns -1: the themes are plain colours, with no background drawable.
     */
    public static int getBackgroundResId() {
        return -1;
    }

    public static int getBackgroundColor() {
        return PreferenceUtils.get("KeyBgColor", ReadSettingConfig.bgColors[2]);
    }

    public static int getTextColor() {
        return PreferenceUtils.get("KeyFontColor", ReadSettingConfig.fontColors[2]);
    }
}
