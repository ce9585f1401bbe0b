/*
 * A Robolectric test of ImageCache against a local stub server. The first display of an image URL
 * downloads the image and shows it. A second display of the same URL is filled at once from
 * memory. A text file fetched as an image decodes to nothing and leaves its view empty.
 */
package com.baidu.mobads.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadObserverTest {

    @Test
    public void downloadedImageIsShownAndCachedButAnotherFileIsNot() throws Exception {
        // A file that is no image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        StubServer server = TestServer.start();
        // The latch holds back the text reply until the test has seen the request arrive, so the
        // empty view is checked only after that download has really finished.
        CountDownLatch reply = new CountDownLatch(1);
        server.route("/files/ad/page.txt", r -> {
            reply.await();
            return StubServer.Response.raw(200, "text/plain", "not an image".getBytes());
        });
        try {
            ImageCache cache = new ImageCache(CommonLib.appContext);
            ImageView view = new ImageView(CommonLib.appContext);
            cache.displayImage(server.baseUrl() + "/files/ad/ad.png", view);
            TestServer.await(() -> view.getDrawable() != null);

            // The second display comes from memory, at once.
            ImageView again = new ImageView(CommonLib.appContext);
            cache.displayImage(server.baseUrl() + "/files/ad/ad.png", again);
            assertNotNull(again.getDrawable());

            // A file that is no image, its reply held until the looper is quiet, shows nothing.
            ImageView text = new ImageView(CommonLib.appContext);
            cache.displayImage(server.baseUrl() + "/files/ad/page.txt", text);
            TestServer.await(() -> !server.requests("/files/ad/page.txt").isEmpty());
            reply.countDown();
            // Runs the main-thread work posted by the failed download, so any result has reached
            // the view before the null check.
            TestServer.awaitPost();
            assertNull(text.getDrawable());
        } finally {
            server.stop();
        }
    }
}
