/*
 * Requests a WeChat Pay payment for a bargain activity and passes the parsed PayInfo to the
 * caller's listener. The constructor posts activity_id to "/api/activity/wechatBargainMonthly";
 * unlike the WeChat order request, it sends no appId or appName. As in that request, a cancel
 * reaches the listener's fail callback with the charge_cancel string, so only that text tells a
 * cancel apart from a server error.
 */
package com.welvodor.breader.commonlib.recharge.bargain;

import android.app.Activity;

import com.colossus.common.CommonLib;
import com.colossus.common.network.listener.RequestListener;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.model.PayInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatBargainRequest extends BaseDataRequest{

    /**
     * 获取微信砍价支付信息
     */
    public WeChatBargainRequest(Activity context, String activityId, RequestListener listener) {
        super(context, listener);
        requestAdvancedEncrypt();
        // The StringBuilder gives the same URL as plain concatenation would: the host followed by
        // the fixed path.
        StringBuilder builder = new StringBuilder(CommonConfig.getApiHost());
        String url = builder.append("/api/activity/wechatBargainMonthly").toString();
        Map<String, String> param = new HashMap<String, String>();
        param.put("activity_id", activityId);
        onStartTaskPost(url, param, "获取订单信息...");
    }

    @Override
    public Object onParserData(JSONObject jsonData) throws JSONException {
        //正常取出数据的地方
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
        if(listener != null) {
            listener.fail(CommonLib.appContext.getString(R.string.charge_cancel));
        }
    }

    @Override
    public boolean onHandleCode(int ret, String msg, Object data) {
        return false;
    }
}
