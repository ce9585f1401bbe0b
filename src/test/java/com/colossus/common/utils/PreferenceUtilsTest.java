package com.colossus.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.colossus.common.CommonLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    @Before
    public void setUp() {
        CommonLib.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesPutByOneOverloadAreReadByTheOtherGetters() {
        // The menu writes with put, the page view and base activity read with getInt/getBoolean.
        PreferenceUtils.put("KeyFlipPageMode", 1);
        assertEquals(1, PreferenceUtils.getInt("KeyFlipPageMode", 0));
        PreferenceUtils.put("SettingThemeNight", true);
        assertTrue(PreferenceUtils.getBoolean("SettingThemeNight", false));
        assertTrue(PreferenceUtils.get("SettingThemeNight", false));
        // A missing string reads as empty, which CommonConfig takes as "no host override".
        assertEquals("", PreferenceUtils.getString("KEY_FORCE_API_HOST"));
    }
}
