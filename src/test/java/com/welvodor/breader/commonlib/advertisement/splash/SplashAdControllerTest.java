/*
 * Checks when the splash ad is shown and how SplashADActivity behaves. One test moves a plain
 * activity through stop and restart while advancing Robolectric's clock, and expects a
 * SplashADActivity intent only after the longer absence. The other tests start SplashADActivity
 * with and without a stored splash ad. setUp clears the ad flags and ActivityManager's started
 * count by reflection, and idle runs the main looper for whole seconds of simulated time.
 */
package com.welvodor.breader.commonlib.advertisement.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.AdTestSupport;
import com.welvodor.breader.commonlib.external.ActivityManager;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashAdControllerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AdTestSupport.reset();
        // Activities other tests left started would make the app look visible.
        AdTestSupport.set(ActivityManager.class, null, "startedCount", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Instrumented, the ad classes read the time from Robolectric's clock.
    @Config(instrumentedPackages = "com.welvodor.breader.commonlib.advertisement")
    @Test
    public void comingBackAfterMoreThanFiveMinutesShowsTheSplash() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // ActivityManager adds each created activity to its stack, and destroy removes it.
        assertTrue(ActivityManager.getActivityStack().contains(activity));
        idle(1);
        // Each call removes one started intent, so the empty loop drains any left by the launch
        // and later checks see only intents from the restarts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the launch itself may show the splash
        }

        controller.pause().stop();
        // Three minutes away is too short, so restarting starts nothing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        controller.restart();
        idle(1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.stop();
        // Seven more minutes away exceeds the limit, so the restart starts SplashADActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7));
        controller.restart();
        idle(1);
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashADActivity.class.getName(), splash.getComponent().getClassName());

        controller.pause().stop().destroy();
        assertFalse(ActivityManager.getActivityStack().contains(activity));
    }

    @Test
    public void splashScreenShowsTheStoredAdUntilItEnds() throws Exception {
        // The config request stores the splash item that SplashADActivity reads at start.
        assertNotNull(AdTestSupport.requestConfig());
        SplashADActivity activity = Robolectric.buildActivity(SplashADActivity.class).setup().get();
        idle(1);
        ViewGroup container = activity.findViewById(android.R.id.content);
        // The stored ad adds one view inside the content's first child; the activity stays open
        // after one second and finishes after three more.
        assertEquals(1, ((ViewGroup) container.getChildAt(0)).getChildCount());
        assertFalse(activity.isFinishing());
        idle(3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashScreenWithoutAStoredAdClosesAtOnce() {
        // With an empty stored ad, the activity finishes during setup without any idling.
        PreferenceUtils.put("KEY_AD_INFO_SPLASH", "");
        SplashADActivity activity = Robolectric.buildActivity(SplashADActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    private static void idle(int seconds) {
        // idleFor runs the posted work that comes due within the given seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
