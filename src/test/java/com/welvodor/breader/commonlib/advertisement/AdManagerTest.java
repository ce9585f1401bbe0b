/*
 * Exercises AdManager's fetch and show calls with the GDT adapter that the ad config registers.
 * fetchUntilGdtIsRegistered repeats a native fetch until the Recorder receives an ad. Recorder
 * writes every callback into the shared ads and events lists that the tests assert on. Items are
 * built by hand with an ad type, advertiser 8 and a code id, so each test chooses the ad kind it
 * asks for. StubAdSource makes the stub SDK return no ad, and tearDown switches it back.
 */
package com.welvodor.breader.commonlib.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.colossus.common.CommonLib;
import com.qq.e.comm.util.StubAdSource;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.RewardVideoCallback;
import com.welvodor.breader.commonlib.advertisement.callback.TemplateAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.gdtad.GdtNativeAd;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private StubServer server;
    /**
     * Fetched ads in arrival order, appended by Recorder's onFetchSuccess.
     */
    private final List<BaseNativeAd> ads = new ArrayList<>();
    /**
     * Callback names in the order they fired; tests clear it before each step they check.
     */
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        StubAdSource.setNoAd(false);
        server.stop();
    }

    @Test
    public void gdtAdapterFromTheConfigServesNativeTemplateAndRewardAds() throws Exception {
        fetchUntilGdtIsRegistered(item(2, "native_1"));
        assertTrue(ads.get(0) instanceof GdtNativeAd);
        // The title and image URL come from the stub's reply, with the image served from the
        // stub's files.
        assertEquals("Ad native_1 #1", ads.get(0).mTitle);
        assertEquals(server.baseUrl() + "/files/ad/ad.png", ads.get(0).mContentImg);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // A template ad shown into an empty container must add one child view, and its exposure
        // callback arrives only after looper work.
        AdManager.getInstance().showNativeTemplateAd(activity, item(5, "template_1"), container, recorder);
        TestServer.await(() -> events.contains("exposure"));
        assertEquals(1, container.getChildCount());

        events.clear();
        AdManager.getInstance().showRewardVideoAd(activity, item(4, "reward_1"), 3, recorder);
        // Running four seconds of looper time lets the scheduled reward playback finish, so
        // loaded, exposure, complete and close arrive in that order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("loaded", "exposure", "complete", "close"), events);
    }

    @Test
    public void aWrongAdTypeOrNoAdFailsTheFetch() throws Exception {
        fetchUntilGdtIsRegistered(item(2, "native_2"));
        events.clear();

        // A type 5 item asked for as a native ad fails at once: the event is in the list without
        // any idling.
        AdManager.getInstance().fetchNativeAd(CommonLib.appContext, item(5, "template_2"), recorder);
        assertEquals(Arrays.asList("fetch fail"), events);

        StubAdSource.setNoAd(true);
        // With no ad from the stub SDK, the fetch fails after background work, and the ads list
        // keeps only the ad fetched earlier.
        AdManager.getInstance().fetchNativeAd(CommonLib.appContext, item(2, "native_3"), recorder);
        TestServer.await(() -> events.size() == 2);
        assertEquals(1, ads.size());
    }

    @Test
    public void aVideoAdDestroyedBeforeItsViewIsBoundStaysQuiet() throws Exception {
        fetchUntilGdtIsRegistered(item(2, "native_4"));
        // The ad is marked as a video by reflection, given a view, destroyed, and then 50 ms of
        // looper time runs; the test passes if nothing posted after the destroy throws.
        AdTestSupport.set(BaseNativeAd.class, ads.get(0), "mIsVideoAd", true);
        ads.get(0).getVideoView(Robolectric.buildActivity(Activity.class).setup().get());
        ads.get(0).destory();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A fetch fails until the config has registered GDT's adapter; each miss requests the config. */
    private void fetchUntilGdtIsRegistered(AdConfigModel.AdPosItem item) throws Exception {
        TestServer.await(() -> {
            // A new fetch is started only while no ad has arrived, and since await runs the looper
            // before each check, a late reply can land between passes.
            if (ads.isEmpty()) {
                AdManager.getInstance().fetchNativeAd(CommonLib.appContext, item, recorder);
            }
            return !ads.isEmpty();
        });
    }

    private static AdConfigModel.AdPosItem item(int adType, String adCodeId) {
        AdConfigModel.AdPosItem item = new AdConfigModel.AdPosItem();
        item.adType = adType;
        // Advertiser 8 is the one the config request reports as supported.
        item.advertiserId = 8;
        item.appId = "1110000001";
        item.adCodeId = adCodeId;
        return item;
    }

    private class Recorder implements NativeAdCallback, TemplateAdCallback, RewardVideoCallback {
        public void onFetchSuccess(BaseNativeAd ad) {
            ads.add(ad);
        }

        public void onFetchFail() {
            events.add("fetch fail");
        }

        public void onAdLoaded() {
            events.add("loaded");
        }

        public void onAdExposure() {
            events.add("exposure");
        }

        public void onAdClick() {
            events.add("click");
        }

        public void onVideoComplete() {
            events.add("complete");
        }

        public void onAdClose() {
            events.add("close");
        }

        public void onAdFail() {
            events.add("fail");
        }
    }
}
