/*
 * Requests a QPay payment for a bargain activity and gives the parsed PayInfo to the caller's
 * listener. Construction posts activity_id alone to "/api/activity/qpayBargainMonthly" through
 * onStartTaskPost. onRequestSuccess and onRequestFailed forward to a non-null listener, while
 * onRequestCancel leaves the listener uninformed.
 */
package com.welvodor.breader.commonlib.recharge.bargain;

import android.app.Activity;

import com.colossus.common.network.listener.RequestListener;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.model.PayInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * qq钱包充值
 */
public class QPayBargainRequest extends BaseDataRequest{

    public QPayBargainRequest(Activity context, String activityId, RequestListener listener) {
        super(context, listener);
        requestAdvancedEncrypt();
        String url = CommonConfig.getApiHost() + "/api/activity/qpayBargainMonthly";
        Map<String, String> param = new HashMap<String, String>();
        param.put("activity_id", activityId);
        onStartTaskPost(url, param, "获取订单信息...");
    }

    @Override
    public Object onParserData(JSONObject jsonData) throws JSONException {
        // The full response object goes to PayInfo's constructor, and a JSONException thrown there
        // is not caught here.
        return new PayInfo(jsonData);
    }

    @Override
    public boolean onRequestFailed(String error) {
        if(listener != null){
            listener.fail(error);
        }
        return true;
    }

    @Override
    public void onRequestSuccess(Object result) {
        if(listener != null) {
            listener.success(result);
        }
    }

    @Override
    public void onRequestCancel() {

    }

    @Override
    public boolean onHandleCode(int ret, String msg, Object data) {
        return false;
    }
}
