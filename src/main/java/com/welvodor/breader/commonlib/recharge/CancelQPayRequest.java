/*
 * Posts a cancel notice for a QPay order keyed by orderId, with a null context and listener and an
 * empty progress text. None of the callbacks use their arguments: onHandleCode and onRequestFailed
 * both return true and onParserData returns null, so the sender learns nothing of the outcome.
 */
package com.welvodor.breader.commonlib.recharge;

import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelQPayRequest extends BaseDataRequest {
    public CancelQPayRequest(String orderId, String orderType, String handleReason){
        super(null, null);
        requestAdvancedEncrypt();
        // The path is spelled "cancelQpayInfo", with a lowercase p.
        String url = CommonConfig.getApiHost() + "/api/recharge/cancelQpayInfo";
        Map<String, String> map = new HashMap<>();
        map.put("orderId", orderId);
        // orderType is sent as "code" and handleReason as "msg".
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
    public Object onParserData(JSONObject jsonData) throws Exception {
        return null;
    }
}
