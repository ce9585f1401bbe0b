/*
 * Robolectric tests of how the store WebView's client routes links, each passed straight to
 * shouldOverrideUrlLoading on a browser opened with userPath "store". App links open the reader,
 * close the store, show the share sheet or place a month-card order. tel links need the call
 * permission; sms links build a messaging intent. Payment scheme links and intent links start the
 * matching app. Other schemes leave the store only when some app resolves them. Downloads are
 * saved and then opened.
 */
package com.welvodor.breader.bookstore.view.storecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.welvodor.breader.bookstore.view.BKMainBrowserActivity;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.view.other.BKCommonShareDialog;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IFWebViewLinkTest {
    private StubServer server;
    private BKMainBrowserActivity activity;
    private ShadowActivity shadowActivity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(BKMainBrowserActivity.class,
                new Intent().putExtra("userPath", "store")).setup().get();
        shadowActivity = shadowOf(activity);
        IFWebView browser = activity.findViewById(com.welvodor.breader.bookstore.R.id.browser_webview);
        view = (WebView) browser.getRefreshableView();
        client = shadowOf(view).getWebViewClient();
    }

    @After
    public void tearDown() {
        PayTask.setTestResult(null);
        server.stop();
    }

    /**
     * Asserts that the client claims the URL, then returns the next activity it started, or null
     * if none.
     */
    private Intent open(String url) {
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        return shadowActivity.getNextStartedActivity();
    }

    @Test
    public void bookLinkOpensTheReader() {
        assertTrue(client.shouldOverrideUrlLoading(view, "breader://bookview?bookId=1"));
        // The reader intent must carry the bookId from the link and the userPath from the store's
        // own intent.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.welvodor.breader.bookview.view.BKBookViewActivity", intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("bookId"));
        assertEquals("store", intent.getStringExtra("userPath"));
    }

    @Test
    public void finishLinkClosesTheStore() {
        open("breader://finish");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareLinkShowsTheShareSheet() {
        // The popu parameter, URL-decoded, becomes the sheet title, and url becomes the link at
        // the end of the shared text.
        open("breader://share?popu=%E5%88%86%E4%BA%AB&url=http%3A%2F%2Fbook.example%2Fa");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BKCommonShareDialog && dialog.isShowing());
        assertEquals("分享", ((TextView) dialog.findViewById(R.id.share_title_tv)).getText().toString());

        dialog.findViewById(R.id.share_wechat_btn).performClick();
        // With the app not installed, the click only shows a toast and starts nothing.
        assertEquals("未安装微信", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertNull(shadowActivity.getNextStartedActivity());

        // Installing this package makes the moments button's install check pass; its send intent
        // must target the same package, and the dialog must close.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        dialog.findViewById(R.id.share_moments_btn).performClick();
        Intent send = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://book.example/a"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void monthCardLinkOrdersAndReloadsWhenPaid() throws Exception {
        // A link whose action is not monthCard is claimed but places no order, as the single
        // request counted below shows.
        open("breader://alipay?action=other&activityid=7");
        // Stubs the pay call's result as "9000"; with that result the month-card link must end in
        // exactly one page reload.
        PayTask.setTestResult("9000");
        open("breader://alipay?action=monthCard&activityid=7");
        final ShadowWebView web = shadowOf(view);
        TestServer.await(() -> web.getReloadInvocations() > 0);
        assertEquals(1, web.getReloadInvocations());
        assertEquals(1, server.requests("/api/activity/alipayBargainMonthly").size());
        // The link's activityid reaches the server as the activity_id parameter.
        assertEquals("7", server.requests("/api/activity/alipayBargainMonthly").get(0).param("activity_id"));
    }

    @Test
    public void phoneAndSmsLinks() {
        // Without the call permission the first tel link only requests it; after the grant, the
        // same link opens the dialer with the number unchanged.
        open("tel:10086");
        assertEquals(Manifest.permission.CALL_PHONE, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = open("tel:10086");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        Intent sms = open("sms:10086");
        // An sms link becomes an intent with the messaging MIME type and the number in the address
        // extra.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("10086", sms.getStringExtra("address"));
    }

    @Test
    public void payAppLinksOpenThePayApps() {
        assertEquals("weixin://wap/pay?prepay=1", open("weixin://wap/pay?prepay=1").getDataString());
        assertEquals("alipays://platformapi/startApp", open("alipays://platformapi/startApp").getDataString());
        Intent intent = open("intent://pay#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end");
        assertEquals("alipays://pay", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void externalLinkGoesToAnAppThatHandlesIt() {
        String url = "market://details?id=com.example";
        // When no installed app resolves the scheme, the client does not claim the link and the
        // store stays open.
        assertFalse(client.shouldOverrideUrlLoading(view, url));
        assertFalse(activity.isFinishing());

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Market";
        // Once a resolver for this exact VIEW intent is registered, the link is claimed, started
        // with its data, and the store finishes.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), market);
        assertEquals(url, open(url).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadIsSavedAndOpened() throws Exception {
        // The save and the open happen later, so the test polls for the VIEW intent, whose path
        // must keep the downloaded file's name.
        shadowOf(view).getDownloadListener().onDownloadStart(server.baseUrl() + "/store/download/guide.txt",
                "", "attachment", "application/octet-stream", 0);
        final Intent[] opened = new Intent[1];
        TestServer.await(() -> (opened[0] = shadowActivity.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertTrue(opened[0].getData().getPath().endsWith("guide.txt"));
    }
}
