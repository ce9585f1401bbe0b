/*
 * Fetches the public key with a GET and an empty parameter map, and turns the response into an
 * RsaPublicKeyInfo through GsonUtils. Results reach the listener through onHandleCode rather than
 * onRequestSuccess, which is empty. Code 100 sends the data to success, and any other code sends
 * msg to fail. Unlike the recharge requests, it does not call requestAdvancedEncrypt, and it
 * overrides onPublicKeyInvalid with an empty body.
 */
package com.welvodor.breader.commonlib.security;

import android.app.Activity;

import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.utils.GsonUtils;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.model.RsaPublicKeyInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公钥获取请求
 */
public class PublicKeyRequest extends BaseDataRequest {

    public PublicKeyRequest(Activity context, RequestListener listener) {
        super(context, listener);
        String url = CommonConfig.getApiHost() + "/api/getPublicKey";
        Map<String, String> param = new HashMap<String, String>();
        onStartTaskGet(url, param, "");
    }

    @Override
    public Object onParserData(JSONObject jsonData) throws Exception {
        //正常取出数据的地方
        return GsonUtils.fromJson(jsonData.toString(), RsaPublicKeyInfo.class);
    }

    @Override
    public boolean onRequestFailed(String error) {
        if(listener != null){
            listener.fail(error);
        }
        // Unlike the recharge requests, this returns false after telling the listener.
        return false;
    }

    @Override
    public void onRequestSuccess(Object result) {

    }

    @Override
    public void onRequestCancel() {

    }

    @Override
    protected void onPublicKeyInvalid() {

    }

    @Override
    public boolean onHandleCode(int ret, String msg, Object data) {
        if(ret == 100){
            if(listener != null){
                listener.success(data);
            }
        }else{
            if(listener != null){
                listener.fail(msg);
            }
        }
        return true;
    }
}
