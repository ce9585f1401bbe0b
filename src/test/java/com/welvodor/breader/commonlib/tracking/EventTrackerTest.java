package com.welvodor.breader.commonlib.tracking;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void downloadEventReachesTheStatisticsPath() throws Exception {
        StubServer server = TestServer.start();
        try {
            EventTracker.reportDownload(true, false, "timeout");
            await(() -> !server.requests("/api/operation/statistics").isEmpty());
            StubServer.Request request = server.requests("/api/operation/statistics").get(0);
            assertEquals("POST", request.method);
            assertEquals("download", request.param("type"));
            assertEquals("true", request.param("isCache"));
            assertEquals("false", request.param("isFutureUrl"));
            assertEquals("timeout", request.param("errMsg"));
            assertTrue(request.header("X-Client").contains("channel=10_ceshi"));
        } finally {
            server.stop();
        }
    }
}
