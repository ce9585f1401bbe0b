package com.welvodor.breader.bookview.view.menuView;

/**
 * The reader's setting steps. Theme index 0 is night, 1 to 5 are the five day themes.
 */
public class ReadSettingConfig {

    /**
     * Text sizes in sp; index 5 is the default.
     */
    public static float[] fontSizes = {12f, 14f, 15f, 16f, 17f, 18f, 20f, 22f, 24f};

    /**
     * Gap between lines as a share of the text size: large, middle, small.
     */
    public static float[] lineSpaces = {0.8f, 0.5f, 0.3f};

    public static int[] fontColors = {0xFF5A5A5A, 0xFF333333, 0xFF3B3024, 0xFF2B3A2B, 0xFF26323B, 0xFF3D2E2E};

    public static int[] bgColors = {0xFF1A1A1A, 0xFFF5F5F5, 0xFFEFE3C8, 0xFFCCE8CF, 0xFFD3E3EE, 0xFFF4DDDD};

    /**
     * Secondary colour of each theme: title, footer and battery.
     */
    public static int[] themeStyles = {0xFF444444, 0xFF888888, 0xFF8C7B61, 0xFF6D8A6F, 0xFF6F8797, 0xFF967575};
}
