/*
 * Checks AdConfigManager against the stub's adInfoList endpoint. It covers the parameters and
 * base64 device JSON each request sends, the expiry and splash item kept from the reply, the
 * single retry after a failure, and which items each position serves. Requests go through
 * AdTestSupport.requestConfig, which repeats until one of its own calls is answered. fullRequests
 * counts only requests with adPos 0, and positions are installed by hand with setAdPosInfo using
 * the position helper.
 */
package com.welvodor.breader.commonlib.advertisement.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.AdTestSupport;
import com.welvodor.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configIsFetchedWithDeviceInfoAndKeepsTheSplashItem() throws Exception {
        // Taken before the request so the feed item's expiry can be checked as at least 30 minutes
        // after it.
        long before = System.currentTimeMillis();
        AdConfigModel model = AdTestSupport.requestConfig();
        assertNotNull(model);

        List<StubServer.Request> requests = server.requests("/api/ad/adInfoList");
        StubServer.Request last = requests.get(requests.size() - 1);
        // A full request names advertiser 8, position 0 and waterfall positions 5 and 10.
        assertEquals("8", last.param("supportAdvertiser"));
        assertEquals("0", last.param("adPos"));
        assertEquals("5,10", last.param("supportWaterFallPosList"));
        // adReq is base64 of a device JSON object, which must report os "1" and a screen height
        // greater than its width.
        JSONObject device = new JSONObject(new String(Base64.decode(last.param("adReq"), Base64.DEFAULT)));
        assertEquals("1", device.getString("os"));
        assertTrue(device.getInt("jh_screenheight") > device.getInt("jh_screenwidth"));

        // Feed items expire after their minutes; the splash item is kept for the splash screen.
        AdConfigModel.AdPosItem feed = model.getAdPosInfo(5).adList.get(0);
        assertTrue(feed.expireLocal >= before + 30 * 60 * 1000L);
        AdConfigModel.AdPosItem splash = AdConfigManager.getSplashAdInfo();
        assertEquals("gdt_splash_1", splash.adCodeId);
        assertEquals(1, splash.adPosLocal);

        int interacts = AdConfigManager.getAdInteractList().size();
        // The interact request adds items in the background, so the test waits for the list to
        // grow.
        AdConfigManager.requestInteractAdConfig(false);
        TestServer.await(() -> AdConfigManager.getAdInteractList().size() > interacts);
    }

    @Test
    public void aFailedRequestIsRetriedOnceBeforeTheListenerHears() throws Exception {
        // After this answered request no other full request is running.
        assertNotNull(AdTestSupport.requestConfig());
        // With every config request answered by a 500, one requestConfig sends two full requests,
        // the first and one retry, before onFailed, so it returns null.
        server.route("/api/ad/adInfoList", r -> StubServer.Response.fail(500, "busy"));
        int before = fullRequests();

        assertNull(AdTestSupport.requestConfig());
        assertEquals(before + 2, fullRequests());
    }

    private int fullRequests() {
        int count = 0;
        for (StubServer.Request r : server.requests("/api/ad/adInfoList")) {
            if ("0".equals(r.param("adPos"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void eachPositionServesOnlyItsAdTypes() throws Exception {
        assertNotNull(AdTestSupport.requestConfig());
        AdConfigModel.AdPosItem banner = new AdConfigModel.AdPosItem();
        banner.adType = 3;
        AdConfigModel.AdPosItem nativeItem = new AdConfigModel.AdPosItem();
        nativeItem.adType = 2;

        // Position 5 (reader feed) takes only native items, position 2 (detail) banners too.
        AdConfigManager.setAdPosInfo(5, position(5, banner, nativeItem));
        // The banner comes first in position 5's list; the first call returns null on meeting it,
        // and the second returns the native item, so the banner does not block the native item
        // behind it.
        assertNull(AdConfigManager.getAvailableAdPosItemAndSupplement(5));
        assertSame(nativeItem, AdConfigManager.getAvailableAdPosItemAndSupplement(5));
        AdConfigManager.setAdPosInfo(2, position(2, banner));
        // Position 2 accepts type 3, so the banner is served.
        assertSame(banner, AdConfigManager.getAvailableAdPosItemAndSupplement(2));

        // An emptied position asks the server for more of that position only.
        TestServer.await(() -> server.requests("/api/ad/adInfoList").stream()
                .anyMatch(r -> "2".equals(r.param("adPos")) && "5".equals(r.param("pageSize"))));
    }

    private static AdConfigModel.AdPosInfo position(int adPos, AdConfigModel.AdPosItem... items) {
        AdConfigModel.AdPosInfo info = new AdConfigModel.AdPosInfo();
        info.adPos = adPos;
        // hasData is set to 1 and items are added in argument order, which sets the order in which
        // they are served.
        info.hasData = 1;
        for (AdConfigModel.AdPosItem item : items) {
            info.adList.add(item);
        }
        return info;
    }
}
