/*
 * Posts a cancel notice for a WeChat Pay order keyed by orderId, together with orderType as "code"
 * and handleReason as "msg". It is built with a null context and listener, so nothing reports
 * back: the callbacks do nothing with their arguments and onParserData returns null.
 */
package com.welvodor.breader.commonlib.recharge;

import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelWeChatPayRequest extends BaseDataRequest {
    public CancelWeChatPayRequest(String orderId, String orderType, String handleReason){
        super(null, null);
        requestAdvancedEncrypt();
        String url = CommonConfig.getApiHost() + "/api/recharge/cancelWeChatPayInfo";
        Map<String, String> map = new HashMap<>();
        // The body has the same three fields as the QPay cancel; only the path differs.
        map.put("orderId", orderId);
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
