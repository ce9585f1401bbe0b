/*
 * Checks how AdCacheManager fills its native ad queue from the stub server. setUp clears the
 * static request flags and queues through AdTestSupport and loads the ad config, after which the
 * cache fills itself in the background. The tests poll the queue while TestServer.await runs the
 * main looper. They steer which ad kinds arrive by switching the stub SDK source to no-ad or by
 * rerouting the stub's recom endpoint, and tearDown restores the ad source and stops the server.
 */
package com.welvodor.breader.commonlib.advertisement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.qq.e.comm.util.StubAdSource;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.advertisement.nativead.ApiNativeAd;
import com.welvodor.breader.commonlib.advertisement.nativead.YkNativeAd;
import com.welvodor.breader.gdtad.GdtNativeAd;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {
    private StubServer server;
    /**
     * A singleton that outlives each test, which is why setUp clears its queue and refresh flag.
     */
    private final AdCacheManager cache = AdCacheManager.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AdTestSupport.reset();
        assertNotNull(AdTestSupport.requestConfig());
    }

    @After
    public void tearDown() {
        StubAdSource.setNoAd(false);
        server.stop();
    }

    @Test
    public void feedQueueFillsFromSdkApiYkAndStubItems() throws Exception {
        // The feed items ask for two screens before an ad is ready.
        TestServer.await(() -> cache.isAdReady(false, 2));
        assertFalse(cache.isAdReady(false, 1));

        Set<Class<?>> kinds = new HashSet<>();
        // Each pass polls once and records the ad's class; polling removes ads, so the queue is
        // drained and refilled until all three kinds have been seen.
        TestServer.await(() -> {
            BaseNativeAd ad = cache.pollAd(false);
            if (ad != null) {
                kinds.add(ad.getClass());
            }
            return kinds.containsAll(Arrays.asList(GdtNativeAd.class, ApiNativeAd.class, YkNativeAd.class));
        });
        // Both the ad stub info endpoint and the recom endpoint must have been called to fill the
        // queue.
        assertFalse(server.requests("/api/ad/adStubInfo").isEmpty());
        assertFalse(server.requests("/ssp/recom").isEmpty());
    }

    @Test
    public void aFailedSdkItemFallsBackToTheNextNode() throws Exception {
        // Position 10 is dynamic: its GDT head is linked to an API item.
        StubAdSource.setNoAd(true);
        TestServer.await(() -> cache.pollAd(true) instanceof ApiNativeAd);
    }

    @Test
    public void aYkReplyWithNoCreativeIsSkipped() throws Exception {
        // The first YK reply lists no creative, the later ones an image.
        server.route("/ssp/recom", r -> StubServer.Response.raw(200, "application/json",
                ("{\"data\":[{\"adDescription\":\"d\",\"creatives\":[" + (server.requests("/ssp/recom").size() > 1
                        ? "{\"url\":\"" + server.baseUrl() + "/files/ad/ad.png\"}" : "") + "]}]}").getBytes()));
        // The reply depends on how many recom requests the stub has seen: the first carries an
        // empty creatives list and later ones an image from the stub's files, so await passes only
        // once a later reply yields a YK ad.
        TestServer.await(() -> cache.pollAd(false) instanceof YkNativeAd);
    }

    // Instrumented, the ad classes read the time from Robolectric's clock.
    @Config(instrumentedPackages = "com.welvodor.breader.commonlib.advertisement")
    @Test
    public void expiredAdsAreDropped() throws Exception {
        TestServer.await(() -> cache.isAdReady(false, 2));
        // After 31 minutes on the shadow clock the ready ads have passed their expiry and polling
        // returns nothing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        assertNull(cache.pollAd(false));
    }
}
