/*
 * Checks several helpers in the utils package. AesUtils.decryptAes is tested against text
 * encrypted here with the JDK's AES/CBC/PKCS5Padding and a fixed IV. The three ToastUtils variants
 * are read back through Robolectric's ShadowToast. ImageLoader.loadBitmap is run against the
 * StubServer for an image that exists and one that does not. Finally, the application's
 * onLowMemory must empty Glide's bitmap pool.
 */
package com.welvodor.breader.commonlib.utils;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aesDecryptsWithTheKeyAndFailsWithAnother() throws Exception {
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 16-character key gives 16 bytes, so this is AES-128, and CBC needs a 16-byte IV. The
        // test passes only if decryptAes uses this same IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec("16-Bytes--String".getBytes()));
        // The text is encoded as UTF-8, so the Chinese characters test multi-byte decoding;
        // NO_WRAP keeps the Base64 string on one line.
        String encrypted = Base64.encodeToString(cipher.doFinal("第一章 hello".getBytes("UTF-8")), Base64.NO_WRAP);
        assertEquals("第一章 hello", AesUtils.decryptAes(encrypted, key));
        // A different 16-character key makes decryptAes return null rather than throw an
        // exception.
        assertNull(AesUtils.decryptAes(encrypted, "fedcba9876543210"));
    }

    @Test
    public void toastsShowTheirText() {
        ToastUtils.showToast("saved", false);
        // The plain toast's view is itself the TextView that holds the message.
        assertEquals("saved", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        ToastUtils.showIconToast("done", R.mipmap.list_empty_img, true);
        // The icon toast uses its own layout, so its text is found by the tv_toast_content id.
        TextView content = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content);
        assertEquals("done", content.getText().toString());
        ToastUtils.showStyledToast("styled");
        assertEquals("styled", ShadowToast.getTextOfLatestToast());
        // Three calls must give three shown toasts, one for each variant.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void loadBitmapDeliversTheImageOrAFailure() throws Exception {
        StubServer server = TestServer.start();
        final Bitmap[] loaded = new Bitmap[1];
        final int[] failures = new int[1];
        ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                loaded[0] = bitmap;
            }

            @Override
            public void onFailure() {
                failures[0]++;
            }
        };
        try {
            ImageLoader.loadBitmap(CommonLib.appContext, server.baseUrl() + "/files/ad/ad.png", callback);
            await(() -> loaded[0] != null || failures[0] > 0);
            // The served ad.png must decode to a bitmap 64 pixels wide.
            assertEquals(64, loaded[0].getWidth());
            ImageLoader.loadBitmap(CommonLib.appContext, server.baseUrl() + "/files/ad/none.png", callback);
            // loaded[0] still holds the first bitmap, so only the failure count can signal the
            // outcome for the missing file.
            await(() -> failures[0] > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void lowMemoryEmptiesGlidesPool() {
        BitmapPool pool = Glide.get(CommonLib.appContext).getBitmapPool();
        // put returns true only when the pool accepts the 8x8 bitmap, so the later get has
        // something it could return.
        assertTrue(pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        RuntimeEnvironment.getApplication().onLowMemory();
        // A null from get for the same size and config shows the pooled bitmap was evicted by
        // onLowMemory.
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }
}
