/*
 * Drives BKMainBrowserActivity through Robolectric to check the user path and night-mode
 * brightness it inherits. The user path comes from the "userPath" extra, or else from the query of
 * the raw link stored under ARouter.RAW_URI. getFullUserPath adds a trailing comma, or gives an
 * empty string when no path was found. The night test keeps one controller so that pausing and
 * resuming re-reads the "SettingThemeNight" preference.
 */
package com.welvodor.breader.commonlib.external;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.view.WindowManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookstore.view.BKMainBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BKBaseFragmentActivityTest {

    /**
     * Each activity gets "about:blank" as its url extra so the browser has a page to load; the
     * intent passed in is changed in place and returned by putExtra.
     */
    private static BKMainBrowserActivity start(Intent intent) {
        return Robolectric.buildActivity(BKMainBrowserActivity.class, intent.putExtra("url", "about:blank"))
                .setup().get();
    }

    @Test
    public void userPathComesFromTheExtra() {
        BKMainBrowserActivity activity = start(new Intent().putExtra("userPath", "home"));
        assertEquals("home", activity.userPath);
        // Trace: the extra "home" gives userPath "home" and a full path of "home," with the comma
        // appended.
        assertEquals("home,", activity.getFullUserPath());
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void userPathFallsBackToTheLinkQuery() {
        BKMainBrowserActivity activity = start(new Intent().putExtra(ARouter.RAW_URI, "breader://bookview?userPath=banner"));
        assertEquals("banner", activity.userPath);
        assertEquals("", start(new Intent()).getFullUserPath());
    }

    @Test
    public void nightModeDimsTheWindowOnResume() {
        PreferenceUtils.put("SettingThemeNight", true);
        ActivityController<BKMainBrowserActivity> controller = Robolectric.buildActivity(BKMainBrowserActivity.class,
                new Intent().putExtra("url", "about:blank")).setup();
        WindowManager.LayoutParams attrs = controller.get().getWindow().getAttributes();
        // Night mode set before setup dims the window to 10/255, about 0.039; the 0.001 tolerance
        // absorbs float rounding.
        assertEquals(10 / 255f, attrs.screenBrightness, 0.001f);

        PreferenceUtils.put("SettingThemeNight", false);
        // With the preference now false, a pause and resume must restore BRIGHTNESS_OVERRIDE_NONE.
        // This shows brightness is applied again on each resume, not only at creation.
        controller.pause().resume();
        attrs = controller.get().getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, attrs.screenBrightness, 0.001f);
    }
}
