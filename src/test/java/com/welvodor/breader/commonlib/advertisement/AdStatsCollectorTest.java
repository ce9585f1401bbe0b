/*
 * Checks that AdStatsCollector's show and click records travel with the next ad config request,
 * and that AdManager.reportEvent writes a debug log line. The first test records one shown and one
 * clicked item and requests the config through AdTestSupport. It finds the adInfoList request
 * whose report parameter names the shown item, and then checks that a second request carries no
 * report. The second test turns debug info on and reads the newest log line; tearDown turns it
 * back off.
 */
package com.welvodor.breader.commonlib.advertisement;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdStatsCollectorTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AdTestSupport.reset();
    }

    @After
    public void tearDown() {
        AdConfigManager.setShowDebugInfo(false);
        server.stop();
    }

    @Test
    public void shownAndClickedItemsGoWithTheNextConfigRequestOnly() throws Exception {
        AdConfigModel.AdPosItem shown = item("shown_1", 5);
        AdConfigModel.AdPosItem clicked = item("clicked_1", 10);
        AdStatsCollector.getInstance().addShowItem(shown);
        AdStatsCollector.getInstance().addClickItem(clicked);

        assertNotNull(AdTestSupport.requestConfig());
        List<StubServer.Request> requests = server.requests("/api/ad/adInfoList");
        StubServer.Request carrying = null;
        // AdTestSupport may send several requests, so all of them are scanned for the one whose
        // report names the shown item.
        for (StubServer.Request r : requests) {
            if (r.param("report") != null && r.param("report").contains("shown_1")) {
                carrying = r;
            }
        }
        assertNotNull(carrying);
        // The report carries the item's adPosLocal (5) as adPos, and clicks go in a separate
        // click_report parameter.
        assertTrue(carrying.param("report").contains("\"adPos\":5"));
        assertTrue(carrying.param("click_report").contains("clicked_1"));

        assertNotNull(AdTestSupport.requestConfig());
        requests = server.requests("/api/ad/adInfoList");
        // The last request has no report, so the records are cleared once they have been sent.
        assertNull(requests.get(requests.size() - 1).param("report"));
    }

    @Test
    public void reportedEventsNameTheAdvertiserAndOffsetKindInTheDebugLog() {
        AdConfigManager.setShowDebugInfo(true);
        AdConfigModel.AdPosItem item = item("gdt_1", 5);
        item.adOffset = 0.5f;
        item.showType = 1;
        AdManager.reportEvent("AD_BOOKVIEW_CLICK", item);
        // The log's newest line comes first; since that line must still be the click event, a call
        // with an empty name adds no line.
        AdManager.reportEvent("", item);

        String log = AdManager.getDebugLog();
        String newest = log.substring(0, log.indexOf('\n'));
        assertTrue(newest, newest.startsWith("event AD_BOOKVIEW_CLICK"));
        assertTrue(newest, newest.contains("advertiser=gdt"));
        // Advertiser 8 is logged as gdt, and an adOffset of 0.5 with showType 1 is logged as
        // independence.
        assertTrue(newest, newest.contains("adOffset=independence"));
    }

    private static AdConfigModel.AdPosItem item(String adCodeId, int adPos) {
        AdConfigModel.AdPosItem item = new AdConfigModel.AdPosItem();
        item.advertiserId = 8;
        item.adCodeId = adCodeId;
        item.adPosLocal = adPos;
        return item;
    }
}
