// Stand-in for the app's API server: the store area's paths, the book store's web pages
// (/store/index.html, page2, the reader menu's book pages, recharge and feedback pages) and a file
// to download (/store/download/guide.txt).
package com.welvodor.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class StoreRoutes {

    private StoreRoutes() {
    }

    static void register(StubServer s) {
        Map<String, String> titles = new LinkedHashMap<>();
        titles.put("detail", "书籍详情");
        titles.put("catalog", "目录");
        titles.put("comment", "书评");
        titles.put("reward", "打赏");
        titles.put("recharge", "充值");
        titles.put("recharge_center", "充值中心");
        titles.put("bbs", "意见反馈");
        titles.put("bbs_close", "意见反馈");
        String back = "<p><a href=\"/store/index.html\">返回书城</a></p>";
        s.route("/store/", r -> {
            String name = r.path.substring("/store/".length()).replace(".html", "");
            if (!titles.containsKey(name)) {
                return StubServer.Response.raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            String book = r.param("bookId");
            String body = name.startsWith("recharge")
                    ? "<p><a href=\"breader://alipay?action=monthCard&activityid=1\">支付宝开通月卡</a></p>"
                    + "<p><a href=\"breader://wechatpay?action=monthCard&activityid=1\">微信开通月卡</a></p>"
                    + "<p><a href=\"breader://qqpay?action=monthCard&activityid=1\">QQ钱包开通月卡</a></p>"
                    : book == null ? "" : "<p><a href=\"breader://bookview?bookId=" + enc(book) + "\">阅读本书</a></p>";
            return page(titles.get(name), body + back);
        });
        s.route("/store/index.html", r -> page("书城",
                "<p><a href=\"breader://bookview?bookId=1\">开始阅读示例书</a></p>"
                        + "<p><a href=\"breader://share?title=" + enc("精品书城") + "&popu=" + enc("分享给好友")
                        + "&description=" + enc("好书都在这里") + "&url=" + enc(s.baseUrl() + "/store/index.html")
                        + "\">分享书城</a></p>"
                        + "<p><a href=\"/store/page2.html\">更多好书</a></p>"
                        + "<p><a href=\"/store/recharge.html\">开通月卡</a></p>"
                        + "<p><a href=\"/store/download/guide.txt\">下载阅读指南</a></p>"));
        s.route("/store/page2.html", r -> page("更多好书",
                "<p><a href=\"breader://bookview?bookId=1\">示例书</a></p>" + back));
        s.route("/store/download/", r -> StubServer.Response.raw(200, "application/octet-stream",
                "阅读指南：点书名开始阅读，左右滑动翻页。\n".getBytes(StandardCharsets.UTF_8)));
    }

    private static StubServer.Response page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
        return StubServer.Response.raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
