/*
 * Robolectric tests of the store browser activity against a stub server that is started before
 * each test and stopped after it. They cover the launcher opening the store index and fetching the
 * app config once, the client header and base64 xclient cookie on a load, and the error panel with
 * reload. They also cover pull-down refresh, a page script taking over refresh through the
 * JsBridge, and back navigation through page titles until the activity finishes. Web callbacks are
 * called by hand on the clients stored in the shadow, since no page really loads.
 */
package com.welvodor.breader.bookstore.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.colossus.common.utils.Base64Utils;
import com.welvodor.breader.bookstore.R;
import com.welvodor.breader.bookstore.view.storecontrol.IFWebView;
import com.welvodor.breader.bookstore.view.storecontrol.JsBridge;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BKMainBrowserActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The page sits inside the IFWebView wrapper; getRefreshableView returns the inner WebView,
     * whose shadow records loads, headers and reloads.
     */
    private static IFWebView ifWebView(Activity activity) {
        return activity.findViewById(R.id.browser_webview);
    }

    private static ShadowWebView webShadow(Activity activity) {
        return shadowOf((WebView) ifWebView(activity).getRefreshableView());
    }

    @Test
    public void launcherOpensStorePageAndFetchesAppConfig() throws Exception {
        Activity activity = TestServer.startLauncher();

        assertTrue(activity instanceof BKMainBrowserActivity);
        assertEquals(server.baseUrl() + "/store/index.html", webShadow(activity).getLastLoadedUrl());
        // Polls until the recharge URL points at the stub server; String.valueOf turns a
        // still-null URL into "null" so the poll does not throw.
        TestServer.await(() -> String.valueOf(AppConfigManager.getInstance().getRechargeUrl()).startsWith(server.baseUrl()));
        assertEquals(1, server.requests("/api/config/appConfig").size());
    }

    @Test
    public void storePageSendsClientInfoShowsErrorAndReloads() {
        String url = server.baseUrl() + "/store/page2.html";
        Activity activity = Robolectric.buildActivity(BKMainBrowserActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        ShadowWebView web = webShadow(activity);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals(BaseDataRequest.getXClient(), web.getLastAdditionalHttpHeaders().get("X-Client"));
        // The cookie is read for the shared parent domain, and the next check confirms that the
        // app's API host falls under it, so the cookie applies to that host.
        String cookies = CookieManager.getInstance().getCookie(".bookapp.example");
        // the app's own host is under the cookies' domain
        assertTrue(Uri.parse(CommonConfig.getLegacyApiHost()).getHost().endsWith(".bookapp.example"));
        // The cookie value is the X-Client header value, base64 encoded.
        assertTrue(cookies, cookies.contains("xclient=" + new String(Base64Utils.encode(BaseDataRequest.getXClient().getBytes()))));

        WebViewClient client = web.getWebViewClient();
        WebView view = (WebView) ifWebView(activity).getRefreshableView();
        // Start, then a host lookup error, in the order of a real failed load; afterwards both the
        // reload button and the loading text must be visible.
        client.onPageStarted(view, url, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net error", url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_reload_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_loading_tv).getVisibility());

        // Tapping the loading layout must reload exactly once; a later successful start and finish
        // hide the layout.
        activity.findViewById(R.id.webview_loading_layout).performClick();
        assertEquals(1, web.getReloadInvocations());
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        assertFalse(activity.findViewById(R.id.webview_loading_layout).isShown());
    }

    @Test
    public void pullingDownReloadsThePage() {
        Activity activity = Robolectric.buildActivity(BKMainBrowserActivity.class).setup().get();
        IFWebView browser = ifWebView(activity);
        long t = SystemClock.uptimeMillis();
        // Down at y 50, moves to 150 and 350, then up: a 300 pixel downward drag that must cause
        // exactly one reload.
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 350, 0));
        browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 350, 0));
        assertEquals(1, webShadow(activity).getReloadInvocations());
    }

    @Test
    public void pageScriptTakesOverRefresh() {
        Activity activity = Robolectric.buildActivity(BKMainBrowserActivity.class).setup().get();
        ShadowWebView web = webShadow(activity);
        ((JsBridge) web.getJavascriptInterface("ibreader")).setOption("{\"jsRefreshEnabled\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.webview_loading_layout).performClick();
        // With script refresh on, the tap loads javascript:refresh() and never calls reload.
        assertEquals("javascript:refresh()", web.getLastLoadedUrl());
        assertEquals(0, web.getReloadInvocations());
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        String base = server.baseUrl() + "/store/";
        Activity activity = Robolectric.buildActivity(BKMainBrowserActivity.class).setup().get();
        ShadowWebView web = webShadow(activity);
        WebView view = (WebView) ifWebView(activity).getRefreshableView();
        WebViewClient client = web.getWebViewClient();
        WebChromeClient chrome = web.getWebChromeClient();
        // Pairs of path and title for three visits. index.html is the page already loaded, so only
        // the other two go through shouldOverrideUrlLoading, which must claim them.
        String[][] pages = {{"index.html", "书城"}, {"page2.html", "更多好书"}, {"page2.html?p=2", "第二页"}};
        for (String[] page : pages) {
            if (!page[0].equals("index.html")) {
                assertTrue(client.shouldOverrideUrlLoading(view, base + page[0]));
            }
            client.doUpdateVisitedHistory(view, base + page[0], false);
            client.onPageFinished(view, base + page[0]);
            chrome.onReceivedTitle(view, page[1]);
        }
        // The last claimed load, page2.html?p=2, was sent with the page before it as its Referer.
        assertEquals(base + "page2.html", web.getLastAdditionalHttpHeaders().get("Referer"));
        // canGoBack is forced true for both presses, yet the second press still finishes, so
        // canGoBack alone does not decide when back closes the activity.
        web.setCanGoBack(true);
        TextView title = activity.findViewById(R.id.browser_title_tv);
        assertEquals("第二页", title.getText().toString());

        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("更多好书", title.getText().toString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
