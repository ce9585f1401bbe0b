/*
 * Sends a map of parameters as a POST to the statistics endpoint on the API host as soon as the
 * task is constructed. Its response hooks ignore what comes back: the code and failure handlers
 * return true, parsing yields null, and the success and cancel hooks do nothing.
 */
package com.welvodor.breader.commonlib.stats;

import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * 上报数据的任务
 */
public class StatisticsTask extends BaseDataRequest {
    public StatisticsTask(Map<String, String> params) {
        // The parent is given nulls for both arguments before the request starts.
        super(null, null);
        if (params == null) {
            return;
        }
        // The URL is built from getApiHost, so a KEY_FORCE_API_HOST override also redirects
        // statistics.
        onStartTaskPost(CommonConfig.getApiHost() + "/api/operation/statistics", params, "");
    }

    @Override
    public boolean onHandleCode(int code, String message, Object object) {
        return true;
    }

    @Override
    public boolean onRequestFailed(String errorMsg) {
        return true;
    }

    @Override
    public void onRequestSuccess(Object object) {}

    @Override
    public Object onParserData(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public void onRequestCancel() {

    }
}
