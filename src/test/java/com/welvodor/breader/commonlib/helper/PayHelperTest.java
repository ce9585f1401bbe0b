/*
 * Checks PayHelper's order flows against the StubServer with a PayCallback that only counts its
 * onFailure, onSuccess and onUnavailable calls. The counts are kept in one-element arrays so the
 * anonymous callback can update them. An Alipay order goes to the server and then to
 * PayTask.payV2, whose status decides success or failure, and an unpaid status also sends a cancel
 * request back. tearDown resets PayTask's test result to null so a "9000" set by one test does not
 * carry into the next.
 */
package com.welvodor.breader.commonlib.helper;

import static com.welvodor.breader.commonlib.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayHelperTest {
    private StubServer server;
    private Activity activity;
    private final int[] failures = new int[1];
    private final int[] successes = new int[1];
    private final int[] unavailable = new int[1];
    private final PayHelper.PayCallback<Activity> callback;

    public PayHelperTest() {
        callback = new PayHelper.PayCallback<Activity>(null) {
            @Override
            public void onFailure() {
                failures[0]++;
            }

            @Override
            public void onSuccess() {
                successes[0]++;
            }

            @Override
            public void onUnavailable() {
                unavailable[0]++;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PayTask.setTestResult(null);
        server.stop();
    }

    @Test
    public void unpaidAlipayOrderIsReportedAsCancelled() throws Exception {
        // Trace: the order for goods7 is answered by payV2 with the default status 6001, so
        // onFailure counts once and a cancel carrying code 6001 is sent.
        PayHelper.createAlipayOrder(activity, "goods7", false, callback);
        await(() -> failures[0] == 1);
        List<StubServer.Request> orders = server.requests("/api/recharge/aliPayInfo");
        // Reading the last recorded request keeps the check valid even if more than one order
        // request was recorded.
        assertEquals("goods7", orders.get(orders.size() - 1).param("goodsId"));
        // The cancel is awaited on its own because the failure count can change before the cancel
        // request reaches the server.
        await(() -> !server.requests("/api/recharge/cancelAliPayInfo").isEmpty());
        StubServer.Request cancel = server.requests("/api/recharge/cancelAliPayInfo").get(0);
        assertEquals("6001", cancel.param("code"));
        assertTrue(cancel.param("outTradeNo").startsWith("T"));
        assertEquals(0, successes[0]);
    }

    @Test
    public void paidMonthCardOrderSucceeds() throws Exception {
        // With "9000" set, payV2 reports the payment as done, so the month-card order should
        // succeed and send no cancel.
        PayTask.setTestResult("9000");
        PayHelper.createAlipayMonthCardOrder(activity, "act3", callback);
        await(() -> successes[0] == 1);
        List<StubServer.Request> orders = server.requests("/api/activity/alipayBargainMonthly");
        assertEquals("act3", orders.get(orders.size() - 1).param("activity_id"));
        assertTrue(server.requests("/api/recharge/cancelAliPayInfo").isEmpty());
        assertEquals(0, failures[0]);
    }

    @Test
    public void qqPayWithoutOrderInfoFails() {
        // launchQqMonthCardPay takes no callback, so the static payCallback is set directly; a
        // null order fails synchronously, so no await is needed.
        PayHelper.payCallback = callback;
        PayHelper.launchQqMonthCardPay(activity, null);
        assertEquals(1, failures[0]);
    }

    @Test
    public void wechatOrderWithoutWechatIsUnavailable() {
        // With WeChat unavailable here, onUnavailable runs synchronously and no order request
        // reaches the server.
        PayHelper.createWechatOrder(activity, "goods7", false, callback);
        assertEquals(1, unavailable[0]);
        assertTrue(server.requests("/api/recharge/weChatPayInfo").isEmpty());
    }
}
