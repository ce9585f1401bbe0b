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

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadObserverTest {

    @Test
    public void downloadedImageIsShownAndCachedButAFailedOneIsNot() throws Exception {
        StubServer server = TestServer.start();
        try {
            ImageCache cache = new ImageCache(CommonLib.appContext);
            ImageView view = new ImageView(CommonLib.appContext);
            cache.displayImage(server.baseUrl() + "/files/ad/ad.png", view);
            TestServer.await(() -> view.getDrawable() != null);

            // The second display comes from memory, at once.
            ImageView again = new ImageView(CommonLib.appContext);
            cache.displayImage(server.baseUrl() + "/files/ad/ad.png", again);
            assertNotNull(again.getDrawable());

            ImageView missing = new ImageView(CommonLib.appContext);
            cache.displayImage(server.baseUrl() + "/files/ad/none.png", missing);
            TestServer.await(() -> !server.requests("/files/ad/none.png").isEmpty());
            Thread.sleep(300);
            TestServer.await(() -> true);
            assertNull(missing.getDrawable());
        } finally {
            server.stop();
        }
    }
}
