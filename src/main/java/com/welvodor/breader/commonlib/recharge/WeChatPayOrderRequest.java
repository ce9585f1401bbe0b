/*
 * Requests a WeChat Pay order for one goods item and hands the parsed PayInfo to the caller's
 * listener. Unlike the Alipay and QPay order requests, the body also carries appId and appName. A
 * cancel is reported to the listener as a failure carrying the charge_cancel string, so a caller's
 * fail handler gets that text as well as server errors.
 */
package com.welvodor.breader.commonlib.recharge;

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

/**
 * 创建微信支付的订单信息
 */
public class WeChatPayOrderRequest extends BaseDataRequest{

    public WeChatPayOrderRequest(Activity context, String goodsId, boolean isMonthly, RequestListener listener) {
        super(context, listener);
        requestAdvancedEncrypt();
        String url = CommonConfig.getApiHost() + (isMonthly ? "/api/recharge/weChatPayInfoMonthly" : "/api/recharge/weChatPayInfo");
        Map<String, String> param = new HashMap<String, String>();
        param.put("goodsId", goodsId);
        // appId is filled from CommonConfig.getBuildNumber(), and appName comes from the app_name
        // resource read through CommonLib.appContext, which must already be set when this
        // constructor runs.
        param.put("appId", CommonConfig.getBuildNumber());
        param.put("appName", CommonLib.appContext.getString(R.string.app_name));
        onStartTaskPost(url, param, "获取订单信息...");
    }

    @Override
    public Object onParserData(JSONObject jsonData) throws JSONException {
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
