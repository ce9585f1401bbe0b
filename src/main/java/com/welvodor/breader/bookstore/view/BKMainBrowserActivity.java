/*
 * Shows one web page in an IFWebView and mirrors its title into a header text view. With no "url"
 * extra it opens the store page under the configured API host and starts an app config fetch; with
 * one, it opens that URL. Back presses, activity results and teardown are handed to the web view,
 * and all page callbacks other than the title are left empty.
 */
package com.welvodor.breader.bookstore.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvodor.breader.bookstore.R;
import com.welvodor.breader.bookstore.view.storecontrol.IFWebView;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.breader.commonlib.external.BKBaseFragmentActivity;
import com.welvodor.breader.commonlib.external.CommonConfig;

/**
 * The app's launcher: the book store page, or the web page of the "url" extra, in an IFWebView.
 * Opened as the store it also fetches the app config.
 */
public class BKMainBrowserActivity extends BKBaseFragmentActivity implements IFWebView.PageListener {
    private IFWebView webView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk_main_browser_layout);
        titleView = findViewById(R.id.browser_title_tv);
        webView = findViewById(R.id.browser_webview);
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = CommonConfig.getApiHost() + "/store/index.html";
            AppConfigManager.getInstance().fetchAppConfig(this);
        }
        // Runs before showUrl, so its cookie work is done before the first load.
        IFWebView.syncCookies();
        webView.setUserPath(userPath);
        webView.setReferer(url);
        webView.showUrl(this, url, this);
    }

    @Override
    public void onBackPressed() {
        // True when the web view has no page to go back to and leaves the press to the screen.
        if (webView.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the framework's own handling, so the web view sees every result that
        // comes back to this screen.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, while the activity and its views still exist.
        webView.destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onTitleReceived(WebView view, String title) {
        titleView.setText(title);
    }

    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onProgress(WebView view, int pct) {
    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageFinished2(WebView view, String url) {
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onExtraEvent(String action, Object param) {
    }
}
