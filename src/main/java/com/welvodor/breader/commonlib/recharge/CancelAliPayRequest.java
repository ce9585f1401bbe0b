/*
 * Posts a cancel notice for an Alipay order keyed by outTradeNo, sending orderType as "code" and
 * handleReason as "msg". It gives the base class a null context, a null listener and an empty
 * progress text. None of the callbacks use their arguments, so the caller gets no result or error
 * back.
 */
package com.welvodor.breader.commonlib.recharge;

import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelAliPayRequest extends BaseDataRequest {

    public CancelAliPayRequest(String outTradeNo, String orderType, String handleReason){
        super(null, null);
        requestAdvancedEncrypt();
        String url = CommonConfig.getApiHost() + "/api/recharge/cancelAliPayInfo";
        Map<String, String> map = new HashMap<>();
        map.put("outTradeNo", outTradeNo);
        map.put("code", orderType);
        map.put("msg", handleReason);
        onStartTaskPost(url, map, "");
    }

    @Override
    public void onRequestSuccess(Object result) {

    }

    @Override
    public boolean onRequestFailed(String error) {
        return true;
    }

    @Override
    public void onRequestCancel() {

    }

    @Override
    public boolean onHandleCode(int ret, String msg, Object result) {
        return true;
    }

    @Override
    public Object onParserData(JSONObject jsonData) throws JSONException {
        // Returns null, so no response body is turned into an object.
        return null;
    }
}
