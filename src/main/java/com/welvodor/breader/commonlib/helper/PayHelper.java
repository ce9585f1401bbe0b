/*
 * Starts in-app purchases through Alipay, WeChat Pay and QQ wallet. Each create* method stores the
 * caller's PayCallback in the shared static field, asks the server for a signed order through a
 * recharge request, and on success hands the returned PayInfo to the matching launcher. The
 * launch* methods skip the server step and use a PayInfo the caller already holds. Alipay's
 * blocking payV2 call runs on a new thread and posts its result map to messageHandler, the only
 * place in this class where onSuccess is called. WeChat and QQ requests are passed to their SDKs,
 * and only failures up to that point reach the callback here.
 */
package com.welvodor.breader.commonlib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.colossus.common.CommonLib;
import com.colossus.common.network.callback.RequestCallback;
import com.colossus.common.utils.CommonUtils;
import com.welvodor.breader.commonlib.external.AppConfig;
import com.welvodor.breader.commonlib.recharge.CancelAliPayRequest;
import com.welvodor.breader.commonlib.recharge.AliPayOrderRequest;
import com.welvodor.breader.commonlib.recharge.QPayOrderRequest;
import com.welvodor.breader.commonlib.recharge.WeChatPayOrderRequest;
import com.welvodor.breader.commonlib.recharge.bargain.AliPayBargainRequest;
import com.welvodor.breader.commonlib.recharge.bargain.QPayBargainRequest;
import com.welvodor.breader.commonlib.recharge.bargain.WeChatBargainRequest;
import com.welvodor.breader.commonlib.model.PayInfo;
import com.welvodor.breader.commonlib.tracking.PageTracker;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class PayHelper {
    /**
     * Shared by all payment flows. Each create* method overwrites it, so starting a second
     * purchase before the first ends sends the first purchase's outcome to the newer callback. The
     * launch* methods report to whichever callback was stored last.
     */
    public static PayCallback payCallback;
    /**
     * Read once when the class is initialized and reused for every WeChat PayReq and IWXAPI
     * instance.
     */
    private static String wechatAppId = AppConfig.getWechatAppId();
    // Receives the Alipay result posted from the payment thread.
    @SuppressLint({"HandlerLeak"})
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the thread that initializes PayHelper, which must
            // have a Looper, and handleMessage runs on that thread. resultStatus and result keep
            // their empty starting values when the map lacks those keys.
            String resultStatus = "";
            String result = resultStatus;
            Map map = (Map) msg.obj;
            for (String key : (Set<String>) map.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = (String) map.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = (String) map.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    String memo = (String) map.get(key);
                }
            }
            CommonUtils.log("resultStatus:(" + resultStatus + ")result：" + result);
            // Only status 9000 counts as success. Any other value, including the empty default for
            // a missing key, sends the trade number added in runAlipayTask, the status and the raw
            // result to a CancelAliPayRequest and reports onFailure.
            if (resultStatus == null || !resultStatus.equals("9000")) {
                new CancelAliPayRequest((String) map.get("KEY_OUT_TRADE_NO"), resultStatus, result);
                CommonUtils.showToast("取消支付", false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                    return;
                }
                return;
            }
            CommonUtils.showToast("充值成功", false);
            if (PayHelper.payCallback != null) {
                PayHelper.payCallback.onSuccess();
            }
        }
    };

    /**
     * pc is stored before the server call because the anonymous callback below reads the static
     * field rather than pc. useSubs is passed unchanged to the order request.
     */
    public static void createAlipayOrder(final Activity activity, String rechargeId, boolean useSubs, PayCallback pc) {
        payCallback = pc;
        new AliPayOrderRequest(activity, rechargeId, useSubs, new RequestCallback() {
            @Override
            public void success(Object result) {
                PayInfo payInfo = (PayInfo) result;
                // runAlipayTask returns as soon as its thread starts, so this success event is
                // logged before the user has finished paying.
                PayHelper.runAlipayTask(activity, payInfo);
                PageTracker.onEvent(activity, "ALI_PAY_CREATE_ORDER_SUCC");
            }

            @Override
            public void fail(String message) {
                CommonUtils.showToast(message, false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                }
                PageTracker.onEventWithParam(activity, "ALI_PAY_CREATE_ORDER_FAIL", "errorMsg", message);
            }
        });
    }

    /**
     * For callers that already hold a PayInfo. payCallback is not set here, so the result goes to
     * the callback stored by the last create* call.
     */
    public static void launchAlipay(final Activity activity, PayInfo payInfo) {
        runAlipayTask(activity, payInfo);
        PageTracker.onEvent(activity, "ALI_PAY_CREATE_ORDER_SUCC");
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread and its result reaches
     * messageHandler as a message. A null info calls onFailure at once and starts no thread.
     */
    private static void runAlipayTask(final Activity activity, final PayInfo info) {
        if (info != null) {
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(info.getAliOrderInfo(), true);
                    // Adds the order's out-trade number to the SDK result map so the handler can
                    // pass it on when the payment is not completed.
                    result.put("KEY_OUT_TRADE_NO", info.getOutTradeNo());
                    Message msg = new Message();
                    msg.obj = result;
                    PayHelper.messageHandler.sendMessage(msg);
                }
            };
            new Thread(payRunnable).start();
        } else if (payCallback != null) {
            payCallback.onFailure();
        }
    }

    /**
     * Checks through UMShareAPI that the WeChat app is installed before any server call. If it is
     * missing, a toast is shown and onUnavailable is called rather than onFailure.
     */
    public static void createWechatOrder(final Activity activity, String rechargeId, boolean useSubs, PayCallback pc) {
        payCallback = pc;
        if (!UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN)) {
            CommonUtils.showToast("请先安装微信客户端", false);
            if (payCallback != null) {
                payCallback.onUnavailable();
                return;
            }
            return;
        }
        new WeChatPayOrderRequest(activity, rechargeId, useSubs, new RequestCallback() {
            @Override
            public void success(Object result) {
                PayInfo payInfo = (PayInfo) result;
                PayHelper.sendWechatRequest(activity, payInfo);
                PageTracker.onEvent(activity, "WECHAT_CREATE_ORDER_SUCC");
            }

            @Override
            public void fail(String message) {
                CommonUtils.showToast(message, false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                }
                PageTracker.onEventWithParam(activity, "WECHAT_CREATE_ORDER_FAIL", "errorMsg", message);
            }
        });
    }

    /**
     * WeChat counterpart of launchAlipay; it also leaves payCallback as it is.
     */
    public static void launchWechatPay(Context context, PayInfo payInfo) {
        sendWechatRequest(context, payInfo);
        PageTracker.onEvent(context, "WECHAT_CREATE_ORDER_SUCC");
    }

    /**
     * Fills a PayReq from the server-signed PayInfo fields plus the configured app id and sends it
     * through a new IWXAPI. The payment's outcome does not come back through this method. A null
     * payInfo shows an error toast and calls onFailure.
     */
    private static void sendWechatRequest(Context context, PayInfo payInfo) {
        if (payInfo != null) {
            PayReq request = new PayReq();
            request.appId = wechatAppId;
            request.partnerId = payInfo.getPartnerId();
            request.prepayId = payInfo.getPrepayId();
            request.nonceStr = payInfo.getNonceStr();
            request.timeStamp = payInfo.getTimestamp();
            request.packageValue = payInfo.getPackageStr();
            request.sign = payInfo.getSign();
            request.extData = payInfo.getOrderId();
            IWXAPI api = WXAPIFactory.createWXAPI(context, wechatAppId);
            api.sendReq(request);
            return;
        }
        CommonUtils.showToast("支付错误！", true);
        if (payCallback != null) {
            payCallback.onFailure();
        }
    }

    /**
     * Same flow as createWechatOrder, but the order comes from WeChatBargainRequest, which takes
     * no useSubs flag, and the analytics events are tagged as month-card.
     */
    public static void createWechatMonthCardOrder(final Activity activity, String rechargeId, PayCallback pc) {
        payCallback = pc;
        if (!UMShareAPI.get(activity).isInstall(activity, SHARE_MEDIA.WEIXIN)) {
            CommonUtils.showToast("请先安装微信客户端", false);
            if (payCallback != null) {
                payCallback.onUnavailable();
                return;
            }
            return;
        }
        new WeChatBargainRequest(activity, rechargeId, new RequestCallback() {
            @Override
            public void success(Object result) {
                PayInfo payInfo = (PayInfo) result;
                PayHelper.sendWechatRequest(activity, payInfo);
                PageTracker.onEvent(activity, "WECHAT_MONTHCARD_CREATE_ORDER_SUCC");
            }

            @Override
            public void fail(String message) {
                CommonUtils.showToast(message, false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                }
                PageTracker.onEventWithParam(activity, "WECHAT_MONTHCARD_CREATE_ORDER_FAIL", "errorMsg", message);
            }
        });
    }

    /**
     * Month-card order for Alipay. Unlike the WeChat flows it runs no install check, and the order
     * goes through the same threaded runAlipayTask and handler.
     */
    public static void createAlipayMonthCardOrder(final Activity activity, String rechargeId, PayCallback pc) {
        payCallback = pc;
        new AliPayBargainRequest(activity, rechargeId, new RequestCallback() {
            @Override
            public void success(Object result) {
                PayInfo payInfo = (PayInfo) result;
                PayHelper.runAlipayTask(activity, payInfo);
                PageTracker.onEvent(activity, "ALI_PAY_MONTHCARD_CREATE_ORDER_SUCC");
            }

            @Override
            public void fail(String message) {
                CommonUtils.showToast(message, false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                }
                PageTracker.onEventWithParam(activity, "ALI_PAY_MONTHCARD_CREATE_ORDER_FAIL", "errorMsg", message);
            }
        });
    }

    public static void createQqOrder(final Activity activity, String rechargeId, boolean useSubs, PayCallback pc) {
        payCallback = pc;
        // The QQ API client is created before the server call and kept final so the success
        // callback sends the request through the same instance.
        final com.tencent.b.a.a.a qqApi = com.tencent.b.a.a.c.a(activity, AppConfig.getQqAppId());
        // When this check fails, the method shows a toast and returns without calling payCallback,
        // so the caller gets none of its three callbacks on this path.
        if (!qqApi.a("pay")) {
            CommonUtils.showToast("当前QQ版本不支持", false);
            return;
        }
        new QPayOrderRequest(activity, rechargeId, useSubs, new RequestCallback() {
            @Override
            public void success(Object result) {
                PayInfo payInfo = (PayInfo) result;
                PayHelper.sendQqPayRequest(qqApi, payInfo);
                PageTracker.onEvent(activity, "QQ_CREATE_ORDER_SUCC");
            }

            @Override
            public void fail(String message) {
                CommonUtils.showToast(message, false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                }
                // Unlike the other fail handlers, this event is logged with the application
                // context rather than the activity.
                PageTracker.onEventWithParam(CommonLib.appContext, "QQ_CREATE_ORDER_FAIL", "errorMsg", message);
            }
        });
    }

    /**
     * Month-card variant of createQqOrder that uses QPayBargainRequest. It has the same early
     * return without a callback.
     */
    public static void createQqMonthCardOrder(final Activity activity, String rechargeId, PayCallback pc) {
        payCallback = pc;
        final com.tencent.b.a.a.a qqApi = com.tencent.b.a.a.c.a(activity, AppConfig.getQqAppId());
        if (!qqApi.a("pay")) {
            CommonUtils.showToast("当前QQ版本不支持", false);
            return;
        }
        new QPayBargainRequest(activity, rechargeId, new RequestCallback() {
            @Override
            public void success(Object result) {
                PayInfo payInfo = (PayInfo) result;
                PayHelper.sendQqPayRequest(qqApi, payInfo);
                PageTracker.onEvent(activity, "QQ_PAY_MONTHCARD_CREATE_ORDER_SUCC");
            }

            @Override
            public void fail(String message) {
                CommonUtils.showToast(message, false);
                if (PayHelper.payCallback != null) {
                    PayHelper.payCallback.onFailure();
                }
                PageTracker.onEventWithParam(activity, "QQ_PAY_MONTHCARD_CREATE_ORDER_FAIL", "errorMsg", message);
            }
        });
    }

    /**
     * Creates a new QQ API client on each call and, unlike the create* methods, runs no support
     * check before sending.
     */
    public static void launchQqMonthCardPay(Activity activity, PayInfo payInfo) {
        sendQqPayRequest(com.tencent.b.a.a.c.a(activity, AppConfig.getQqAppId()), payInfo);
        PageTracker.onEvent(activity, "QQ_PAY_MONTHCARD_CREATE_ORDER_SUCC");
    }

    /**
     * A null payInfo is reported through onFailure. Otherwise the request is filled from the QQ
     * app id and the PayInfo fields, and it is handed to the API only when its c() check passes.
     */
    private static void sendQqPayRequest(com.tencent.b.a.a.a qqApi, PayInfo payInfo) {
        if (payInfo == null) {
            CommonUtils.showToast("支付错误！", true);
            if (payCallback != null) {
                payCallback.onFailure();
            }
            return;
        }
        com.tencent.b.a.b.b.a request = new com.tencent.b.a.b.b.a();
        request.a = AppConfig.getQqAppId();
        request.f = "qwallet" + AppConfig.getQqAppId();
        // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
        request.k = System.currentTimeMillis() / 1000;
        request.e = payInfo.getOrderId();
        request.i = payInfo.tokenId;
        request.g = payInfo.pubAcc;
        request.j = payInfo.nonce;
        request.l = payInfo.bargainorId;
        request.n = payInfo.sig;
        request.m = payInfo.sigType;
        // On this branch only a toast is shown; payCallback is not notified.
        if (!request.c()) {
            CommonUtils.showToast("参数错误", true);
        } else {
            qqApi.a(request);
        }
    }

    /**
     * Base for payment callbacks that refer back to a target object of type T.
     */
    public static abstract class PayCallback<T> {
        /**
         * Held weakly, so a stored callback, including the static payCallback, does not keep its
         * target from being garbage collected.
         */
        private WeakReference<T> targetRef;

        public abstract void onFailure();

        public abstract void onSuccess();

        public abstract void onUnavailable();

        public PayCallback(T target) {
            this.targetRef = new WeakReference<>(target);
        }

        /**
         * Returns null once the target has been collected, so subclasses must check the result
         * before using it.
         */
        protected T getTarget() {
            return this.targetRef.get();
        }
    }
}
