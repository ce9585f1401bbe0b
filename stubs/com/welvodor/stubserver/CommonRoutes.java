// Stand-in for the app's API server, common paths: recharge and bargain orders (PayInfo data built
// from the request), cancels and statistics (recorded), the RSA public key and the app config.
package com.welvodor.stubserver;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

final class CommonRoutes {

    private static final AtomicLong ORDERS = new AtomicLong();

    private CommonRoutes() {
    }

    static void register(StubServer s) {
        for (String path : new String[]{"/api/recharge/aliPayInfo", "/api/recharge/aliPayInfoMonthly",
                "/api/recharge/weChatPayInfo", "/api/recharge/weChatPayInfoMonthly", "/api/recharge/qPayInfo",
                "/api/recharge/qPayMonthlyInfo", "/api/activity/alipayBargainMonthly",
                "/api/activity/wechatBargainMonthly", "/api/activity/qpayBargainMonthly"}) {
            s.route(path, CommonRoutes::order);
        }
        for (String path : new String[]{"/api/recharge/cancelAliPayInfo", "/api/recharge/cancelWeChatPayInfo",
                "/api/recharge/cancelQpayInfo", "/api/operation/statistics"}) {
            s.route(path, r -> StubServer.Response.ok("{}"));
        }
        s.route("/api/getPublicKey", r -> {
            Map<String, String> key = new LinkedHashMap<>();
            key.put("publicKey", s.publicKey());
            key.put("keyId", s.keyId());
            return StubServer.Response.ok(key);
        });
        s.route("/api/config/appConfig", r -> StubServer.Response.ok(appConfig(s)));
    }

    /** An order for the goods (recharge) or activity (bargain) the request names. */
    private static StubServer.Response order(StubServer.Request r) throws Exception {
        long n = ORDERS.incrementAndGet();
        String goods = r.param("goodsId") != null ? r.param("goodsId") : r.param("activity_id");
        String outTradeNo = "T" + n;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> o = new LinkedHashMap<>();
        o.put("aliOrderInfo", "out_trade_no=" + outTradeNo + "&goods_id=" + goods + "&path=" + r.path);
        o.put("outTradeNo", outTradeNo);
        o.put("orderId", "order" + n);
        o.put("partnerId", "partner1");
        o.put("prepayId", "prepay" + n);
        o.put("nonceStr", nonce);
        o.put("timestamp", timestamp);
        o.put("packageStr", "Sign=WXPay");
        o.put("tokenId", "token" + n);
        o.put("pubAcc", "");
        o.put("nonce", nonce);
        o.put("bargainorId", "bargainor1");
        o.put("sigType", "HMAC-SHA1");
        String sign = md5(o.toString().getBytes("UTF-8"));
        o.put("sign", sign);
        o.put("sig", sign);
        return StubServer.Response.ok(o);
    }

    private static Map<String, Object> appConfig(StubServer s) throws Exception {
        List<Map<String, String>> tts = new ArrayList<>();
        File[] files = new File(StubServer.DATA_DIR, "files/tts").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                Map<String, String> res = new LinkedHashMap<>();
                res.put("fileName", f.getName());
                res.put("url", s.baseUrl() + "/files/tts/" + f.getName());
                res.put("md5", md5(Files.readAllBytes(f.toPath())));
                tts.add(res);
            }
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("listenSwitch", 0);
        c.put("volumeSwitch", 1);
        c.put("tts", tts);
        c.put("openHotfix", false);
        c.put("hideRank", false);
        c.put("paynow", false);
        c.put("wechatServiceName", "BReader Service");
        c.put("QQNumber", "100000002");
        c.put("servicePhone", "13900000001");
        c.put("rechargeCenter", s.baseUrl() + "/store/recharge_center.html");
        c.put("rechargeUrl", s.baseUrl() + "/store/recharge.html");
        c.put("bbsUrl", s.baseUrl() + "/store/bbs.html");
        c.put("bbsCloseUrl", s.baseUrl() + "/store/bbs_close.html");
        return c;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
