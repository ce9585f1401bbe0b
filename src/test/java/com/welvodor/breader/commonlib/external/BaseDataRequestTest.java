package com.welvodor.breader.commonlib.external;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.colossus.common.CommonLib;
import com.colossus.common.network.listener.RequestListener;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.model.PayInfo;
import com.welvodor.breader.commonlib.model.RsaPublicKeyInfo;
import com.welvodor.breader.commonlib.recharge.AliPayOrderRequest;
import com.welvodor.breader.commonlib.recharge.WeChatPayOrderRequest;
import com.welvodor.breader.commonlib.security.PublicKeyRequest;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseDataRequestTest {
    private StubServer server;
    private Object result;
    private String error;
    private final RequestListener listener = new RequestListener() {
        @Override
        public void success(Object o) {
            result = o;
        }

        @Override
        public void fail(String msg) {
            error = msg;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void publicKeyRequestFetchesTheServersKey() throws Exception {
        new PublicKeyRequest(null, listener);
        await(() -> result != null);
        assertEquals(server.keyId(), ((RsaPublicKeyInfo) result).keyId);
        assertEquals(server.publicKey(), ((RsaPublicKeyInfo) result).publicKey);
    }

    @Test
    public void encryptedOrderIsReadAndARotatedKeyIsFetchedAgain() throws Exception {
        new AliPayOrderRequest(null, "g1", false, listener);
        await(() -> result != null);
        int keyFetches = server.requests("/api/getPublicKey").size();
        server.rotateKey();
        result = null;

        new AliPayOrderRequest(null, "g2", true, listener);
        await(() -> result != null || error != null);
        assertNull(error);
        assertNotNull(((PayInfo) result).getOutTradeNo());
        assertEquals(keyFetches + 1, server.requests("/api/getPublicKey").size());
        // the rejected attempt and the resend under the new key
        assertEquals(2, server.requests("/api/recharge/aliPayInfoMonthly").size());
        assertEquals("g2", server.requests("/api/recharge/aliPayInfoMonthly").get(1).param("goodsId"));
    }

    @Test
    public void serverRefusalFailsWithItsMessage() throws Exception {
        server.route("/api/recharge/aliPayInfo", r -> StubServer.Response.fail(300, "sold out"));
        new AliPayOrderRequest(null, "g1", false, listener);
        await(() -> error != null);
        assertEquals("sold out", error);
        assertNull(result);
    }

    @Test
    public void networkFailureFailsTheRequest() throws Exception {
        server.stop();
        new PublicKeyRequest(null, listener);
        await(() -> error != null);
        assertNull(result);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheRequest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new WeChatPayOrderRequest(activity, "g1", false, listener);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonLib.appContext.getString(R.string.charge_cancel), error);

        await(() -> !server.requests("/api/recharge/weChatPayInfo").isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result);
    }
}
