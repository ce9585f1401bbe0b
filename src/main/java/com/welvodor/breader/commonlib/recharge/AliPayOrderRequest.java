/*
 * Asks the server for an Alipay order for one goods item and passes the parsed PayInfo to the
 * caller's listener. The constructor itself hands the URL and body to onStartTaskPost, so creating
 * the object is the whole call. Success and failure reach the listener only when it is not null,
 * and onRequestCancel does nothing.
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
 * 创建阿里支付订单
 */
public class AliPayOrderRequest extends BaseDataRequest{

    public AliPayOrderRequest(Activity context, String goodsId, boolean isMonthly, RequestListener listener) {
        super(context, listener);
        requestAdvancedEncrypt();
        // When isMonthly is true the URL ends in "/aliPayInfoMonthly", and when false it ends in
        // "/aliPayInfo"; goodsId is the only body field either way.
        String url = CommonConfig.getApiHost() + (isMonthly ? "/api/recharge/aliPayInfoMonthly" : "/api/recharge/aliPayInfo");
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
        return false;
    }
}
