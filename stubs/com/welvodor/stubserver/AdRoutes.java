// Stand-in for the app's API server: the ad paths. /api/ad/adInfoList serves the ad config of
// stubs/data/ad_config.json, narrowed to adPos (0 = all), at most pageSize items per position and
// the SDK items of the supportAdvertiser mask; /api/ad/adStubInfo fills in the real ad of a stub
// item; /api/ad/interactConfig serves the interaction ads of the data file; /ssp/recom answers as
// the YK ad service (raw JSON, no envelope). "${baseUrl}" in the data file becomes this server.
package com.welvodor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class AdRoutes {

    private AdRoutes() {
    }

    static void register(StubServer s) {
        s.route("/api/ad/adInfoList", r -> StubServer.Response.ok(adConfig(s, r)));
        s.route("/api/ad/adStubInfo", r -> StubServer.Response.ok(stubInfo(r)));
        s.route("/api/ad/interactConfig", r -> {
            JsonObject interact = new JsonObject();
            interact.add("adInfoList", config(s).get("interactList"));
            return StubServer.Response.ok(interact);
        });
        s.route("/ssp/recom", r -> StubServer.Response.raw(200, "application/json; charset=utf-8",
                StubServer.GSON.toJson(ykAds(s, r)).getBytes(StandardCharsets.UTF_8)));
    }

    private static JsonObject config(StubServer s) throws Exception {
        String text = new String(Files.readAllBytes(StubServer.dataFile("ad_config.json").toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("${baseUrl}", s.baseUrl())).getAsJsonObject();
    }

    private static int intParam(StubServer.Request r, String name, int fallback) {
        String value = r.param(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static JsonObject adConfig(StubServer s, StubServer.Request r) throws Exception {
        int adPos = intParam(r, "adPos", 0);
        int pageSize = intParam(r, "pageSize", 0);
        int mask = intParam(r, "supportAdvertiser", -1);
        JsonObject config = config(s);
        config.remove("interactList");

        JsonArray advertisers = new JsonArray();
        for (JsonElement e : config.getAsJsonArray("advertiserList")) {
            if ((e.getAsJsonObject().get("advertiserId").getAsInt() & mask) != 0) {
                advertisers.add(e);
            }
        }
        config.add("advertiserList", advertisers);

        JsonArray positions = new JsonArray();
        for (JsonElement e : config.getAsJsonArray("adInfoList")) {
            JsonObject info = e.getAsJsonObject();
            if (adPos != 0 && info.get("adPos").getAsInt() != adPos) {
                continue;
            }
            JsonArray items = new JsonArray();
            for (JsonElement i : info.getAsJsonArray("adList")) {
                JsonObject item = i.getAsJsonObject();
                // SDK items need a supported advertiser; API and YK items need none.
                boolean sdk = item.get("adApiType").getAsInt() == 1;
                if (sdk && (item.get("advertiserId").getAsInt() & mask) == 0) {
                    continue;
                }
                if (pageSize > 0 && items.size() == pageSize) {
                    break;
                }
                items.add(item);
            }
            info.add("adList", items);
            positions.add(info);
        }
        config.add("adInfoList", positions);
        return config;
    }

    /** The real SDK ad behind a stub item, in the shape of the ad config. */
    private static JsonObject stubInfo(StubServer.Request r) {
        JsonObject item = new JsonObject();
        item.addProperty("adType", 2);
        item.addProperty("adApiType", 1);
        item.addProperty("advertiserId", intParam(r, "advertiserId", 0));
        item.addProperty("appId", r.param("appId"));
        item.addProperty("adCodeId", r.param("adCodeId") + "_filled");
        item.addProperty("expire", 30);
        item.addProperty("adInterval", 2);
        JsonArray items = new JsonArray();
        items.add(item);

        JsonObject info = new JsonObject();
        info.addProperty("adPos", intParam(r, "adPos", 0));
        info.addProperty("hasData", 1);
        info.add("adList", items);
        JsonArray positions = new JsonArray();
        positions.add(info);

        JsonObject model = new JsonObject();
        model.add("adInfoList", positions);
        return model;
    }

    private static JsonObject ykAds(StubServer s, StubServer.Request r) {
        JsonObject creative = new JsonObject();
        creative.addProperty("url", s.baseUrl() + "/files/ad/ad.png");
        JsonArray creatives = new JsonArray();
        creatives.add(creative);

        JsonObject ad = new JsonObject();
        ad.addProperty("adtitle", "YK " + r.param("requestParam"));
        ad.addProperty("adDescription", "精彩内容推荐");
        ad.addProperty("clickUrl", s.baseUrl() + "/store/index.html");
        ad.add("creatives", creatives);
        JsonArray data = new JsonArray();
        data.add(ad);

        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }
}
