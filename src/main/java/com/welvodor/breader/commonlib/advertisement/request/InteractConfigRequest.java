/*
 * Requests the interactive-ad configuration by POST to the API host's interactConfig path and maps
 * each reply body to an InteractModel.
 */
package com.welvodor.breader.commonlib.advertisement.request;

import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.utils.GsonUtils;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigRequest;
import com.welvodor.breader.commonlib.advertisement.model.InteractModel;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 互动广告配置请求，构造时即发出；回复的处理与广告配置相同，只解析为InteractModel
 */
public class InteractConfigRequest extends AdConfigRequest {

    public InteractConfigRequest(RequestListener listener) {
        super(listener);
        // The request is sent with an empty parameter map and a null loading message, so the
        // caller gets no chance to add parameters after construction.
        onStartTaskPost(CommonConfig.getApiHost() + "/api/ad/interactConfig", new HashMap<String, String>(), null);
    }

    @Override
    public Object onParserData(JSONObject body) throws Exception {
        // The whole object handed in is serialised back to text and mapped by field name; a parse
        // exception propagates to the caller of this method.
        return GsonUtils.fromJson(body.toString(), InteractModel.class);
    }
}
