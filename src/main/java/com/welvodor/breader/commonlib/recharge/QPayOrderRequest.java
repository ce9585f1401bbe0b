/*
 * Requests a QPay order for one goods item and reports the parsed PayInfo to the caller's
 * listener. Constructing the object passes the URL and a body holding only goodsId to
 * onStartTaskPost. Results arrive through the overridden onRequestSuccess and onRequestFailed, and
 * each forwards to the listener when it is not null. Unlike the WeChat order request, a cancel is
 * not reported to the listener.
 */
package com.welvodor.breader.commonlib.recharge;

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
public class QPayOrderRequest extends BaseDataRequest{

    public QPayOrderRequest(Activity context, String goodsId, boolean isMonthly, RequestListener listener) {
        super(context, listener);
        requestAdvancedEncrypt();
        // The monthly path is qPayMonthlyInfo, while the Alipay and WeChat ones end in
        // "InfoMonthly".
        String url = CommonConfig.getApiHost() + (isMonthly ? "/api/recharge/qPayMonthlyInfo" : "/api/recharge/qPayInfo");
        Map<String, String> param = new HashMap<String, String>();
        param.put("goodsId", goodsId);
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

    }

    @Override
    public boolean onHandleCode(int ret, String msg, Object data) {
        // Returns false for every code, whereas the public-key request handles the code itself and
        // returns true.
        return false;
    }
}
