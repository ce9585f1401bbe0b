/*
 * Checks that downloading a chapter through BookChapterSource sends a statistics report. The
 * report must be a POST to "/api/operation/statistics" with type "download", isCache and
 * isFutureUrl both "false", and an X-Client header naming the channel. The server is started
 * inside the test and stopped in finally, so a failed assertion still frees it.
 */
package com.welvodor.breader.commonlib.tracking;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvodor.breader.bookview.view.bookView.parser.source.BookChapterSource;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void aChapterDownloadIsReportedToTheStatisticsPath() throws Exception {
        StubServer server = TestServer.start();
        try {
            // The reader's chapter source reports each chapter it downloads.
            new BookChapterSource(RuntimeEnvironment.getApplication(), "1001").getChapter(2);
            // await polls until the report is recorded, so the assertions do not race its
            // delivery.
            await(() -> !server.requests("/api/operation/statistics").isEmpty());
            StubServer.Request request = server.requests("/api/operation/statistics").get(0);
            assertEquals("POST", request.method);
            assertEquals("download", request.param("type"));
            assertEquals("false", request.param("isCache"));
            assertEquals("false", request.param("isFutureUrl"));
            // Only the channel part of the header is checked, using contains, so other fields in
            // X-Client can vary.
            assertTrue(request.header("X-Client").contains("channel=10_ceshi"));
        } finally {
            server.stop();
        }
    }
}
