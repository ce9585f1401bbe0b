/*
 * Runs order and key requests against a StubServer with one RequestListener that stores a success
 * object in result and a failure message in error. A request starts when it is constructed and
 * answers later, so each test polls those fields with await. The tests reset the fields to null
 * between phases so an earlier answer is not mistaken for a new one. Three cases are covered:
 * re-fetching the public key after the server rotates it, a server refusal followed by a network
 * failure, and cancelling the progress dialog that an activity-backed request shows.
 */
package com.welvodor.breader.commonlib.external;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.colossus.common.CommonLib;
import com.colossus.common.network.listener.RequestListener;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.model.PayInfo;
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

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BaseDataRequestTest {
    private StubServer server;
    private Object result;
    private String error;
    /**
     * Both fields are written by these callbacks and read in the await conditions; nothing clears
     * them except the tests themselves.
     */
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
    public void encryptedOrderIsReadAndARotatedKeyIsFetchedAgain() throws Exception {
        new AliPayOrderRequest(null, "g1", false, listener);
        await(() -> result != null);
        // The key fetch count is taken after the first order, so the later assertion counts only
        // the fetch caused by the rotation.
        int keyFetches = server.requests("/api/getPublicKey").size();
        // After rotateKey the key held by the client no longer matches the server, so the monthly
        // order for "g2" is rejected on its first attempt.
        server.rotateKey();
        result = null;

        new AliPayOrderRequest(null, "g2", true, listener);
        await(() -> result != null || error != null);
        assertNull(error);
        assertNotNull(((PayInfo) result).getOutTradeNo());
        // Trace: if the first order left n key fetches, the rotation must add exactly one more,
        // giving n + 1.
        assertEquals(keyFetches + 1, server.requests("/api/getPublicKey").size());
        // the rejected attempt and the resend under the new key
        assertEquals(2, server.requests("/api/recharge/aliPayInfoMonthly").size());
        // Index 1 is the resend, and it must carry the same goodsId, "g2", as the rejected first
        // attempt.
        assertEquals("g2", server.requests("/api/recharge/aliPayInfoMonthly").get(1).param("goodsId"));
    }

    @Test
    public void serverRefusalAndNetworkFailureFailTheRequest() throws Exception {
        // The refusal's message, "sold out", must reach fail unchanged as the error text.
        server.route("/api/recharge/aliPayInfo", r -> StubServer.Response.fail(300, "sold out"));
        new AliPayOrderRequest(null, "g1", false, listener);
        await(() -> error != null);
        assertEquals("sold out", error);

        // Stopping the server turns the next request into a network failure; error is cleared
        // first so await waits for that new failure.
        server.stop();
        error = null;
        new PublicKeyRequest(null, listener);
        await(() -> error != null);
        // result stays null because neither the refused order nor the failed key request delivered
        // a success.
        assertNull(result);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheRequest() throws Exception {
        // An order first makes the cached key this server's, so the next order is answered.
        new AliPayOrderRequest(null, "g0", false, listener);
        await(() -> result != null);
        result = null;
        // The latch holds the WeChat order reply on the server side until after the cancel, so the
        // reply cannot arrive first.
        CountDownLatch reply = new CountDownLatch(1);
        server.route("/api/recharge/weChatPayInfo", r -> {
            reply.await();
            return StubServer.Response.ok("{}");
        });

        // A real activity is passed so the request shows a progress dialog, which
        // ShadowDialog.getLatestDialog then returns.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new WeChatPayOrderRequest(activity, "g1", false, listener);
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper runs the work queued by the cancel, after which error holds the
        // charge_cancel string.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonLib.appContext.getString(R.string.charge_cancel), error);

        // The reply, held until now, comes after the cancel and is dropped.
        await(() -> !server.requests("/api/recharge/weChatPayInfo").isEmpty());
        reply.countDown();
        // Once awaitPost returns, a delivered reply would already have set result, so a null
        // result shows the late reply was dropped.
        TestServer.awaitPost();
        assertNull(result);
    }
}
