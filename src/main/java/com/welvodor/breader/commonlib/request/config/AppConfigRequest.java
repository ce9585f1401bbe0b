/*
 * Sends a POST with no parameters to the appConfig path as soon as it is constructed. The empty
 * loading message means start never builds a dialog, so onRequestCancel is never called for this
 * request. The data object is saved raw only after Gson maps it, so a mapping failure leaves the
 * stored copy unchanged.
 */
package com.welvodor.breader.commonlib.request.config;

import android.app.Activity;

import com.colossus.common.network.listener.RequestListener;
import com.colossus.common.utils.GsonUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.model.AppConfigInfo;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the app config. The reply JSON is stored under "key_app_config", which
 * AppConfigManager reads back when a later fetch fails; the listener gets an AppConfigInfo.
 */
public class AppConfigRequest extends BaseDataRequest {

    public AppConfigRequest(Activity context, RequestListener listener) {
        super(context, listener);
        // Passing "" as the loading message means no progress dialog is shown, even with a
        // non-null activity.
        onStartTaskPost(CommonConfig.getApiHost() + "/api/config/appConfig", new HashMap<String, String>(), "");
    }

    @Override
    public Object onParserData(JSONObject data) throws Exception {
        String json = data.toString();
        AppConfigInfo info = GsonUtils.fromJson(json, AppConfigInfo.class);
        // Storing happens after fromJson, so a reply that fails to map is not saved over the last
        // good copy.
        PreferenceUtils.put("key_app_config", json);
        return info;
    }

    @Override
    public boolean onHandleCode(int code, String msg, Object data) {
        // Returning false sends every code through the default routing: 100 goes to success,
        // anything else goes to failure with the server's msg.
        return false;
    }

    @Override
    public boolean onRequestFailed(String error) {
        if (listener != null) {
            // Gets either the server's msg or the transport error text.
            listener.fail(error);
        }
        return true;
    }

    @Override
    public void onRequestSuccess(Object result) {
        if (listener != null) {
            listener.success(result);
        }
    }

    @Override
    public void onRequestCancel() {
    }
}
