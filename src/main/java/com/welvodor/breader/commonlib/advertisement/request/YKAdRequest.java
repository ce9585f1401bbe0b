/*
 * Each constructor call starts one new thread that sends a single POST and posts any reply to the
 * main thread. The target URL is resolved before the thread starts, so a host override stored
 * later does not change a request already made.
 */
package com.welvodor.breader.commonlib.advertisement.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.external.BaseDataRequest;

import java.net.URLEncoder;

/**
 * YK广告请求：POST requestParam到YK接口，原始回复字符串在主线程交给监听；失败时不回调。
 * 设置了KEY_FORCE_API_HOST时请求改发到该主机，路径不变。
 */
public class YKAdRequest {
    /**
     * Bound to the main looper, this handler is created once when the class loads and is shared by
     * every request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface YKResultListener {
        void onYKResult(String result);
    }

    public YKAdRequest(final YKResultListener listener, final String url, final String requestParam) {
        final String target = targetUrl(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(target, requestParam);
                // A null result means the exchange threw and was caught in post, so the listener
                // hears nothing; a null listener also drops the reply.
                if (result != null && listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onYKResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    private static String targetUrl(String url) {
        String forceHost = PreferenceUtils.getString("KEY_FORCE_API_HOST");
        if (TextUtils.isEmpty(forceHost)) {
            return url;
        }
        // Only the path survives, so the original host, query and fragment are dropped; a path
        // "/ad/get" from a URL ending "/ad/get?x=1" is appended to forceHost as it stands.
        return forceHost + Uri.parse(url).getPath();
    }

    private static String post(String url, String requestParam) {
        try {
            // The whole requestParam is URL-encoded as one form field. BaseDataRequest.http throws
            // on a status other than 200, and that lands in the catch below.
            return BaseDataRequest.http("POST", url, "requestParam=" + URLEncoder.encode(requestParam, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
