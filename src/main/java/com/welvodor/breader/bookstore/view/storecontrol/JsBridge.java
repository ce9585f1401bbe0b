/*
 * Passes calls from page script to a BrowserView on the main thread. setOption parses the JSON
 * into a BrowserOption while still on the script thread, then posts the view update. updateReferer
 * posts the referer unchanged. setBrowserView must be called before the page makes any call,
 * because the posted tasks read browserView when they run. setActivity only chooses which
 * main-thread route is used.
 */
package com.welvodor.breader.bookstore.view.storecontrol;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.colossus.common.utils.GsonUtils;

/**
 * The page's script object "ibreader". Calls arrive on the WebView's script thread and are handed to
 * the browser on the main thread.
 */
public class JsBridge {
    private final IFWebView webView;
    private BrowserView browserView;
    private Activity activity;

    public JsBridge(IFWebView webView) {
        this.webView = webView;
    }

    public void setBrowserView(BrowserView browserView) {
        this.browserView = browserView;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * ibreader.setOption('{"jsRefreshEnabled":true,"jsBackEnabled":false,"jsCloseEnabled":false}')
     */
    @JavascriptInterface
    public void setOption(String json) {
        final BrowserOption option = GsonUtils.fromJson(json, BrowserOption.class);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.setOption(option);
            }
        });
    }

    /**
     * ibreader.updateReferer(url): the Referer the next page load sends.
     */
    @JavascriptInterface
    public void updateReferer(final String referer) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                browserView.updateReferer(referer);
            }
        });
    }

    /**
     * With an activity set this uses runOnUiThread, otherwise WebView.post. Either route runs the
     * task on the main thread, where the view may be touched, instead of on the script thread that
     * made the call.
     */
    private void runOnMainThread(Runnable task) {
        if (activity != null) {
            activity.runOnUiThread(task);
        } else {
            webView.post(task);
        }
    }

    public interface BrowserView {
        void updateReferer(String referer);

        void setOption(BrowserOption option);

        BrowserOption getOption();
    }
}
