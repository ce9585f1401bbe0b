package com.welvodor.breader.commonlib.advertisement.request;

import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.utils.GsonUtils;
import com.welvodor.breader.commonlib.advertisement.model.InteractModel;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 互动广告配置请求，构造时即发出
 */
public class InteractConfigRequest extends BaseDataRequest {

    public InteractConfigRequest(RequestListener listener) {
        super(null, listener);
        onStartTaskPost(CommonConfig.getApiHost() + "/api/ad/interactConfig", new HashMap<String, String>(), null);
    }

    @Override
    public Object onParserData(JSONObject body) throws Exception {
        return GsonUtils.fromJson(body.toString(), InteractModel.class);
    }

    @Override
    public boolean onHandleCode(int serverCode, String errorString, Object result) {
        if (serverCode != 100 && listener != null) {
            listener.fail(errorString);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestCancel() {

    }

    @Override
    public boolean onRequestFailed(String errorString) {
        if (listener != null) {
            listener.fail(errorString);
        }
        return true;
    }

    @Override
    public void onRequestSuccess(Object obj) {
        if (listener != null) {
            listener.success(obj);
        }
    }
}
