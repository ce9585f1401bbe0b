/*
 * Posts the request for a stub ad's real details to the API host as soon as it is constructed, and
 * leaves the reply to AdConfigRequest's handling.
 */
package com.welvodor.breader.commonlib.advertisement.config;

import com.colossus.common.network.callback.RequestCallback;
import com.colossus.common.utils.Base64Utils;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 占位广告（isStub为1）的真实广告信息请求；回复与广告配置同形，按AdConfigRequest解析
 */
public class AdStubInfoRequest extends AdConfigRequest {

    public AdStubInfoRequest(String appId, String adCodeId, int adPos, int advertiserId, RequestCallback callback) {
        super(callback);
        String url = CommonConfig.getApiHost() + "/api/ad/adStubInfo";

        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("adCodeId", adCodeId);
        params.put("adPos", String.valueOf(adPos));
        params.put("advertiserId", String.valueOf(advertiserId));
        // adReq carries the JSON from geneAdApiJson, Base64-encoded so it travels as one form
        // value.
        params.put("adReq", new String(Base64Utils.encode(geneAdApiJson().getBytes())));
        // The post starts inside the constructor, so creating the object already sends the
        // request.
        onStartTaskPost(url, params, null);
    }
}
