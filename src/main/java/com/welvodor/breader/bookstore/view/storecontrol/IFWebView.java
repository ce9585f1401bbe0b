/*
 * Wraps a pull-to-refresh WebView so the bookstore pages load with fixed settings, a page-facing
 * script bridge named "ibreader", extra request headers and session cookies. A WebViewClient
 * routes each navigation by scheme: app routes and share or month-card pay commands, dial and SMS
 * links, pay-app deep links, external links handed to other apps, and ordinary pages reloaded in
 * place with a Referer. Callers must call showUrl or showHtml first, because those set the host
 * activity and PageListener that the loaders and callbacks depend on. Shared flags such as
 * pageLoading, goingBack and loadFailed drive the loading and error overlay, and the step counter
 * drives back-press handling. destroyWebView sets a flag that stops every later load.
 */
package com.welvodor.breader.bookstore.view.storecontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.CommonUtils;
import com.colossus.common.utils.Base64Utils;
import com.colossus.common.view.PullRefresh.PullToRefreshListener;
import com.colossus.common.view.PullRefresh.PullToRefreshWebView;
import com.welvodor.breader.bookstore.R;
import com.welvodor.breader.bookstore.view.BKMainBrowserActivity;
import com.welvodor.breader.commonlib.advertisement.callback.DownloadCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.download.DownloadTask;
import com.welvodor.breader.commonlib.external.BaseDataRequest;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.external.UserInfoManager;
import com.welvodor.breader.commonlib.model.ShareInfo;
import com.welvodor.breader.commonlib.helper.PayHelper;
import com.welvodor.breader.commonlib.router.LinkRouter;
import com.welvodor.breader.commonlib.view.other.BKCommonShareDialog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 封装WebView，简化接口
 */
public class IFWebView extends PullToRefreshWebView implements JsBridge.BrowserView {

    /**
     * Host activity that every routing branch starts intents from; it is null until showHtml or
     * showUrl assigns it, and the loaders refuse to run while it is null.
     */
    private Activity activity = null;
    private BKCommonShareDialog shareDialog;
    private View reloadButton;
    /**
     * History depth that back handling compares step against: with step 3 a back press walks web
     * history, and with step 2 or less it goes to the close path.
     */
    private final int stepThreshold = 2;
    /**
     * Forward navigations recorded by doUpdateVisitedHistory, which skips reloads and back moves;
     * setStep lets a caller reset or restore it.
     */
    private int step = 0;
    /**
     * Set by destroyWebView before teardown so doLoadUrl and doLoadData skip any later load on the
     * torn-down view.
     */
    private boolean destroyed;
    /**
     * URL first passed to showUrl, handed to BrowserNavigator.goBack as the starting page;
     * showHtml leaves it unchanged.
     */
    private String pendingUrl;
    /**
     * 页面加载参数
     */
    private BrowserOption option = new BrowserOption();
    //用户来源路径
    private String userPath;
    /**
     * Value sent as the Referer header on the next in-page load; after each such load it advances
     * to the URL just loaded, so each hop sends the page it came from.
     */
    private String referer;
    private PageListener pageListener;
    private View emptyView;
    private boolean refreshing = false;
    /**
     * True from onPageStarted until onPageFinished or onReceivedError; while set, pull and tap
     * refreshes skip reloadPage and back press only stops loading.
     */
    private boolean pageLoading;
    private List<PullToRefreshListener> pullListeners;
    private boolean showProgressWhenRefresh;
    /**
     * Raised by handleBackPress so history updates caused by going back do not raise step; page
     * finish and error both clear it.
     */
    boolean goingBack = false;
    /**
     * Set on error and cleared on page start, so that the onPageFinished that follows an error can
     * show the error overlay again after hiding it.
     */
    private boolean loadFailed = false;
    /**
     * When true, ordinary links open as a new page through LinkRouter instead of loading inside
     * this view.
     */
    private boolean shouldJump;
    private String lastUrl = "";
    private boolean autoFlush = false;
    /**
     * Title stack filled through BrowserNavigator.addTitle as titles arrive; callers may swap or
     * read it.
     */
    private List<String> titles = new ArrayList<>();
    private JsBridge jsBridge;
    private ImageView loadingImage;
    private TextView loadingText;
    private View loadingProgressLayout;
    private View loadingLayout;
    /**
     * When set, tapping the overlay swaps the retry layout for the progress layout and stamps
     * loadStartTime.
     */
    private boolean showReloadProgress;
    /**
     * Start time of a tap-triggered reload; hideLoadingProgress measures its 500 ms minimum
     * display from here, and it stays 0 until a tap sets it.
     */
    private long loadStartTime;
    /**
     * Extra headers sent with every loadUrl made by this class; getHeaders adds X-Client on each
     * call and navigation adds Referer, so the map grows and is reused.
     */
    Map<String, String> headers = new HashMap<>();
    /**
     * Shared by the three month-card pay routes so a successful payment refreshes this page.
     */
    private PayHelper.PayCallback payCallback;

    /**
     * Settings are applied before the bridge and clients are installed: JavaScript and DOM storage
     * on, form and password saving off, no cache, and file access allowed.
     */
    public IFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 允许JavaScript执行
        ((WebView) refreshableView).getSettings().setJavaScriptEnabled(true);
        ((WebView) refreshableView).getSettings().setSaveFormData(false);
        ((WebView) refreshableView).getSettings().setSavePassword(false);
        ((WebView) refreshableView).getSettings().setBuiltInZoomControls(false);
        //设置坏境可用
        ((WebView) refreshableView).getSettings().setDomStorageEnabled(true);
        ((WebView) refreshableView).getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        //设置应用缓存的路径
        String appCachePath = context.getCacheDir().getAbsolutePath();
        ((WebView) refreshableView).getSettings().setAppCachePath(appCachePath);
        //启用或禁用 WebView 访问文件数据
        ((WebView) refreshableView).getSettings().setAllowFileAccess(true);
        ((WebView) refreshableView).getSettings().setAppCacheEnabled(false);
        ((WebView) refreshableView).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The media gesture setting is only applied on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //设置 WebView 是否需要手势播放 media
            ((WebView) refreshableView).getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Takes focus from touch so page input fields can receive the keyboard.
        requestFocusFromTouch();
        requestFocus();
        // The bridge gets this view twice, through its constructor and as BrowserView, and is
        // registered under "ibreader" so page scripts can call it; showUrl and showHtml later give
        // it the activity.
        jsBridge = new JsBridge(this);
        jsBridge.setBrowserView(this);
        ((WebView) refreshableView).addJavascriptInterface(jsBridge, "ibreader");
        ((WebView) refreshableView).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // init installs the clients and pay callback; initEmptyView then builds the overlay that
        // those callbacks show and hide once pages start loading.
        init(context, attrs);
        initEmptyView(context);
    }


    public void setUserPath(String userPath) {
        this.userPath = userPath;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    private void init(Context context, AttributeSet attrs) {
        //支付回调
        initPayCallback();
        // On pull-down, extra listeners and the page listener hear first, a reload runs only when
        // no page is loading, and cookies are pushed on every pull whether or not a reload ran.
        setPullToRefreshListener(new PullToRefreshListener() {
            @Override
            public void onPullDownToRefresh() {
                // Pull gestures always leave refreshing false; only loadUrl2 and the overlay tap
                // can set it true.
                refreshing = false;
                if (pullListeners != null && pullListeners.size() > 0) {
                    for (PullToRefreshListener listener : pullListeners) {
                        listener.onPullDownToRefresh();
                    }
                }
                if (pageListener != null) {
                    pageListener.onRefreshStart();
                }
                //不处于加载状态时才能刷新
                if (!pageLoading) {
                    reloadPage();
                }
                syncCookies();
            }

            @Override
            public void onPullUpToRefresh() {
                if (pullListeners != null && pullListeners.size() > 0) {
                    for (PullToRefreshListener listener : pullListeners) {
                        listener.onPullUpToRefresh();
                    }
                }
                refreshing = false;
            }
        });
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
                CommonUtils.log("shouldOverrideUrlLoading=" + url);
                webView.clearFocus();
                if (url.startsWith("breader://")) {
                    if ("breader://finish".equals(url)
                            && activity instanceof BKMainBrowserActivity) {
                        activity.finish();
                        return true;
                    } else if (url.contains("breader://alipay")) {
                        String monthCardId = parseMonthCardId(url);
                        if (!TextUtils.isEmpty(monthCardId)) {
                            PayHelper.createAlipayMonthCardOrder(activity, monthCardId,
                                    payCallback);
                        }
                        return true;
                    } else if (url.contains("breader://wechatpay")) {
                        String monthCardId = parseMonthCardId(url);
                        if (!TextUtils.isEmpty(monthCardId)) {
                            PayHelper.createWechatMonthCardOrder(activity, monthCardId,
                                    payCallback);
                        }
                        return true;
                    } else if (url.contains("breader://qqpay")) {
                        String monthCardId = parseMonthCardId(url);
                        if (!TextUtils.isEmpty(monthCardId)) {
                            PayHelper.createQqMonthCardOrder(activity, monthCardId,
                                    payCallback);
                        }
                        return true;
                    } else if (url.startsWith("breader://share")) {
                        if (shareDialog != null && shareDialog.isShowing()) {
                            shareDialog.dismiss();
                        }
                        ShareInfo shareInfo = new ShareInfo();
                        Uri breaderUri = Uri.parse(url);
                        String linkUrl = breaderUri.getQueryParameter("url");
                        if (!TextUtils.isEmpty(linkUrl)) {
                            // getQueryParameter already decodes once, so this second decode turns
                            // a doubly encoded link into a plain one.
                            shareInfo.setLinkurl(URLDecoder.decode(linkUrl));
                        }
                        String title = breaderUri.getQueryParameter("title");
                        if (!TextUtils.isEmpty(title)) {
                            shareInfo.setTitle(title);
                        } else {
                            shareInfo.setTitle("精品书城");
                        }
                        String popu = breaderUri.getQueryParameter("popu");
                        if (!TextUtils.isEmpty(popu)) {
                            shareInfo.setShareTitle(popu);
                        } else {
                            shareInfo.setShareTitle("邀请更多好友砍价");
                        }
                        String imgUrl = breaderUri.getQueryParameter("imgurl");
                        if (!TextUtils.isEmpty(imgUrl)) {
                            shareInfo.setIconurl(URLDecoder.decode(imgUrl));
                        } else {
                            shareInfo.setIconurl("http://cdn.bookapp.example/group1/M00/BC/87/rBH0oVzimgSAD8BZAAAjBNzN-Rg687.png");
                        }
                        String description = breaderUri.getQueryParameter("description");
                        if (!TextUtils.isEmpty(description)) {
                            shareInfo.setDescription(description);
                        } else {
                            shareInfo.setDescription("精品书城");
                        }
                        // Without an activity no dialog is shown, but the URL is still consumed.
                        if (activity != null) {
                            shareDialog = new BKCommonShareDialog(activity, shareInfo);
                            shareDialog.setCancelable(true);
                            shareDialog.setCanceledOnTouchOutside(true);
                            shareDialog.show();
                        }
                        return true;
                    } else {
                        //让路由模块来处理其他路由跳转
                        LinkRouter.navigate(LinkRouter.appendParam(Uri.parse(url), "userPath", userPath).
                                toString(), userPath);
                        return true;
                    }
                } else if (url.startsWith("tel:")) {//拨打电话
                    // Only the text after the last "/" becomes the dial data; "tel:123" has no
                    // slash, so lastIndexOf gives -1 and the whole string is kept.
                    String phoneUrl = url.substring(url.lastIndexOf("/") + 1);
                    Intent call = new Intent(Intent.ACTION_DIAL);
                    call.setData(Uri.parse(phoneUrl));
                    // Without CALL_PHONE granted, it requests the permission with request code 1
                    // and does not dial, so the user must tap the link again after granting.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        activity.startActivity(call);
                    }
                    return true;
                } else if (url.startsWith("sms:")) {//发送短信
                    Intent sms = new Intent(Intent.ACTION_VIEW);
                    // The address extra is the link with its "sms:" prefix removed, and the SMS
                    // type makes the intent resolve to a messaging app.
                    sms.putExtra("address", url.replace("sms:", ""));
                    sms.setType("vnd.android-dir/mms-sms");
                    activity.startActivity(sms);
                    return true;
                } else if (url.startsWith("weixin://wap/pay?")) {
                    //微信支付
                    try {
                        // Steps back one history entry, when there is one, before starting the pay
                        // app; if no app handles the intent, the ActivityNotFoundException becomes
                        // a toast.
                        if (((WebView) getRefreshableView()).canGoBack()) {
                            ((WebView) getRefreshableView()).goBack();
                        }

                        Intent weixinIntent = new Intent();
                        weixinIntent.setAction(Intent.ACTION_VIEW);
                        weixinIntent.setData(Uri.parse(url));
                        activity.startActivity(weixinIntent);
                    } catch (ActivityNotFoundException e) {
                        CommonUtils.showToast("请安装微信最新版！", false);
                    }
                    return true;
                } else if (url.startsWith("alipays:") || (url.startsWith("alipay"))) {
                    //支付宝支付
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(activity).setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                    return true;
                } else if (url.startsWith("intent://")) {
                    // 以Intent URI方式拉起应用（如支付宝）
                    try {
                        // URI_INTENT_SCHEME parses the target, extras and package out of the URL.
                        // Adding BROWSABLE and clearing the component means only activities that
                        // accept browsable intents are chosen by normal resolution.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        new AlertDialog.Builder(activity).setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                    return true;
                } else {
                    //外部链接交给其他应用打开
                    if (null != url && CommonUtils.isExternalLink(url) && AdConfigManager.isGlobalAdAvailable()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        PackageManager packageManager = activity.getPackageManager();
                        // If some app resolves the link, it is started and this view and its
                        // activity are torn down; if none does, false is returned so the WebView
                        // loads the link itself.
                        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                        // 判断是否有可以处理的应用
                        if (null != resolveInfos && !resolveInfos.isEmpty()) {
                            activity.startActivity(intent);
                            destroyWebView();
                            activity.finish();
                            return true;
                        }
                        return false;
                    } else {
                        if (shouldJump) {
                            LinkRouter.openWebPage(url, userPath);
                        } else {
                            // Nothing is added while referer is null, so no Referer header is sent
                            // until setReferer or updateReferer supplies one.
                            if (headers != null && referer != null) {
                                headers.put("Referer", referer);
                                referer = url;
                            }
                            // The page is reloaded through loadUrl2 instead of letting the WebView
                            // follow it, so the custom headers go with the request; true is
                            // returned because that load replaces the default navigation.
                            loadUrl2(url, true);
                        }
                    }
                    return true;
                }
            }

            /**
             * 开始加载
             * */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener hears the start before the flags change; loadFailed is cleared so
                // an earlier error does not hold over to the new page.
                super.onPageStarted(view, url, favicon);
                if (pageListener != null) {
                    pageListener.onPageStarted2(view, url, favicon);
                }
                pageLoading = true;
                loadFailed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CommonUtils.log("onPageFinished");
                goingBack = false;
                lastUrl = url;
                autoFlush = true;
                hideEmptyView();
                if (loadFailed) showErrorState();
                onRefreshComplete();
                pageLoading = false;
                if (pageListener != null) {
                    pageListener.onPageFinished2(view, url);
                }
                refreshing = false;
                hideLoadingProgress();
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                CommonUtils.log("onReceivedError");
                loadFailed = true;
                goingBack = false;
                pageLoading = false;
                showErrorState();
                autoFlush = false;
                onRefreshComplete();
                if (pageListener != null) {
                    pageListener.onReceivedError2(view, errorCode, description, failingUrl);
                }
                refreshing = false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                // Reloads and history changes during back handling neither raise step nor reach
                // super; each other navigation adds one.
                if (!goingBack && !isReload) {
                    step++;
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form resubmission is always sent again without asking the user.
                resend.sendToTarget();
            }

            // Any certificate error cancels the load, so the page is not shown.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
                // 证书错误时取消加载
                handler.cancel();
            }
        };
        ((WebView) getRefreshableView()).setWebViewClient(webViewClient);
        ((WebView) getRefreshableView()).setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                pageListener.onProgress(view, progress);
            }


            @Override
            public void onReceivedTitle(WebView view, String titleStr) {
                // Titles holding any ASCII letter, such as a page file name, are recorded and
                // reported as a single space; other non-empty titles are kept as they are, and
                // null or empty titles are skipped.
                if (titleStr != null && titleStr.length() > 0 && containsLetters(titleStr)) {
                    BrowserNavigator.addTitle(titles, " ");
                    pageListener.onTitleReceived(view, " ");
                } else if (titleStr != null && titleStr.length() > 0) {
                    BrowserNavigator.addTitle(titles, titleStr);
                    pageListener.onTitleReceived(view, titleStr);
                }
                super.onReceivedTitle(view, titleStr);
            }
        });
        ((WebView) getRefreshableView()).setDownloadListener(new DownloadListener() {
            // Each download gets a toast and its own DownloadTask on the shared thread pool;
            // progress is ignored, and when the file is done it is opened through the activity if
            // one is set.
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                CommonUtils.showToast("下载中......", false);
                DownloadTask downloadTask = new DownloadTask(new DownloadCallback() {
                    @Override
                    public void onProgress(float progress) {

                    }

                    @Override
                    public void onComplete(File file) {
                        if (activity != null) {
                            CommonUtils.openFile(activity, file.getPath());
                        }
                    }
                });
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });
    }

    /**
     * Lazy and idempotent: a callback that already exists is kept.
     */
    private void initPayCallback() {
        if (payCallback == null) {
            payCallback = new MonthCardPayCallback((BKMainBrowserActivity) activity);
        }
    }

    /**
     * Reached through the BrowserView interface; unlike setReferer, it also writes the Referer
     * header at once, so the very next load carries it.
     */
    @Override
    public void updateReferer(String referer) {
        this.referer = referer;
        if (headers != null && this.referer != null) {
            headers.put("Referer", this.referer);
        }
    }

    /**
     * A null option is ignored and the previous option stays in effect.
     */
    @Override
    public void setOption(BrowserOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    @Override
    public BrowserOption getOption() {
        return option;
    }

    /**
     * The pattern must match the whole string and requires at least one ASCII letter, so "第1章"
     * gives false and "Chapter 1" gives true; the pattern is compiled again on each call.
     */
    public boolean containsLetters(String string) {
        Pattern p = Pattern.compile(".*[a-zA-Z]+.*");
        Matcher m = p.matcher(string);
        return m.matches();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Also sets the activity and listener, then loads the string as inline HTML with no base URL;
     * pendingUrl is left as it was.
     */
    public void showHtml(Activity activity, String urlOrData,
                         PageListener pageListener) {
        showLoadingState();
        this.pageListener = pageListener;
        this.activity = activity;
        jsBridge.setActivity(activity);
        doLoadData(urlOrData);
    }

    /**
     * Entry point for URL pages: it shows the loading overlay, stores the URL as pendingUrl for
     * back navigation, and loads it with refreshing set to true.
     */
    public void showUrl(Activity activity, String urlOrData,
                        PageListener pageListener) {
        showLoadingState();
        this.pageListener = pageListener;
        this.pendingUrl = urlOrData;
        this.activity = activity;
        jsBridge.setActivity(activity);
        loadUrl2(urlOrData, true);
    }

    /**
     * Records the refreshing flag before loading, so isRefreshing reflects this request until a
     * page callback or a gesture clears it.
     */
    public void loadUrl2(String urlOrData, boolean refreshing) {
        this.refreshing = refreshing;
        doLoadUrl(urlOrData);
    }

    public void setShouldJump(boolean shouldJump) {
        this.shouldJump = shouldJump;
    }

    /**
     * With no activity it only shows a toast and returns; after destroyWebView it does nothing.
     * Each load calls getHeaders, which refreshes X-Client.
     */
    private void doLoadUrl(String url) {
        if (activity == null) {
            CommonUtils.showToast("请先初始化setIfWebView()方法", true);
            return;
        }
        if (getRefreshableView() != null && !destroyed) {
            ((WebView) getRefreshableView()).loadUrl(url, getHeaders());
        }
    }

    /**
     * Same guards as doLoadUrl; the data is loaded as UTF-8 HTML with no encoding flag.
     */
    private void doLoadData(String data) {
        if (activity == null) {
            CommonUtils.showToast("请先初始化setIfWebView()方法", true);
            return;
        }
        if (getRefreshableView() != null && !destroyed) {
            ((WebView) getRefreshableView()).loadData(data, "text/html; charset=UTF-8", null);
        }
    }

    /**
     * 刷新页面
     */
    public void reloadPage() {
        // When the option asks for it, the page's own refresh() script function runs instead of a
        // native reload; only the native branch pushes cookies.
        if (option.isJsRefreshEnabled()) {
            ((WebView) getRefreshableView()).loadUrl("javascript:refresh()");
        } else {
            ((WebView) getRefreshableView()).reload();
            //传递Cookie给web
            syncCookies();
        }
    }

    public void setIsAutoFlush(boolean isAutoFlush) {
        this.autoFlush = isAutoFlush;
    }

    /**
     * Static, so other screens can push cookies too. Each value is written to both cookie domains
     * and skipped when empty, so a logged-out user gets no sessionid, and the client header value
     * is Base64 encoded first.
     */
    public static void syncCookies() {
        String token = UserInfoManager.getSessionId();
        String appId = CommonConfig.getAppId();
        if (!TextUtils.isEmpty(appId)) {
            setCookieValue(".bookapp.example", "version", appId);
            setCookieValue(".novelapp.example", "version", appId);
        }
        if (!TextUtils.isEmpty(token)) {
            setCookieValue(".bookapp.example", "sessionid", token);
            setCookieValue(".novelapp.example", "sessionid", token);
        }
        String vId = UserInfoManager.getVid();
        if (!TextUtils.isEmpty(vId)) {
            setCookieValue(".bookapp.example", "vId", vId);
            setCookieValue(".novelapp.example", "vId", vId);
        }
        if (!TextUtils.isEmpty(BaseDataRequest.getXClient())) {
            setCookieValue(".bookapp.example", "xclient", new String(Base64Utils.encode(BaseDataRequest.getXClient().getBytes())));
            setCookieValue(".novelapp.example", "xclient", new String(Base64Utils.encode(BaseDataRequest.getXClient().getBytes())));
        }
    }

    /**
     * createInstance must run before CookieSyncManager.getInstance on older releases. Below API 21
     * the sync manager persists the cookie, and from API 21 flush does. The cookie has no path or
     * expiry attributes.
     */
    private static void setCookieValue(String domain, String key, String value) {
        //synchronizing cookie
        CookieSyncManager.createInstance(CommonLib.appContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.getCookie(domain);
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domain, key + "=" + value);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
    }

    /**
     * True once step exceeds the threshold, for example after three forward navigations.
     */
    public boolean getStepVsReturn() {
        return step > stepThreshold;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public List<String> getTitles() {
        return titles;
    }

    /**
     * Marks the move as a back move first so history callbacks do not count it. While a page
     * loads, the load is stopped and false is returned. With history, a page still able to go back
     * and step above 2, BrowserNavigator.goBack decides; otherwise BrowserNavigator.close does.
     * When that path returns true and the matching option is set, the page's back() or close()
     * script runs instead and false is returned.
     */
    public boolean handleBackPress() {
        goingBack = true;
        if (pageLoading) {
            ((WebView) getRefreshableView()).stopLoading();
            return false;
        }
        if (getRefreshableView() != null
                && ((WebView) getRefreshableView()).canGoBack()
                && step > stepThreshold) {
            boolean consumed = BrowserNavigator.goBack(this,
                    ((WebView) getRefreshableView()).getUrl(), pendingUrl,
                    pageListener);
            if (consumed && option.isJsBackEnabled()) {
                ((WebView) getRefreshableView()).loadUrl("javascript:back()");
                return false;
            } else {
                return consumed;
            }
        }
        boolean consumed = BrowserNavigator.close(this, pageListener);
        if (consumed && option.isJsCloseEnabled()) {
            ((WebView) getRefreshableView()).loadUrl("javascript:close()");
            return false;
        } else {
            return consumed;
        }
    }

    /**
     * The overlay is added as a full-size child of this widget; taps on its retry layout set
     * refreshing from showProgressWhenRefresh and reload only when no page is loading.
     */
    private void initEmptyView(Context context) {
        emptyView = LayoutInflater.from(context).inflate(
                R.layout.bk_browser_empty_view_layout, null);
        loadingImage = emptyView.findViewById(R.id.webview_loading_iv);
        loadingText = emptyView.findViewById(R.id.webview_loading_tv);
        reloadButton = emptyView.findViewById(R.id.webview_reload_btn);
        loadingProgressLayout = emptyView.findViewById(R.id.webview_loading_progress_layout);
        loadingLayout = emptyView.findViewById(R.id.webview_loading_layout);
        loadingLayout.setOnClickListener(new View.OnClickListener() {// 重新加载
            @Override
            public void onClick(View v) {
                refreshing = showProgressWhenRefresh;
                if (pageListener != null) pageListener.onRefreshStart();
                //不处于加载状态时才能刷新
                if (!pageLoading) {
                    reloadPage();
                }
                if (showReloadProgress) {
                    loadingProgressLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    loadStartTime = System.currentTimeMillis();
                }
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(emptyView, layoutParams);
        // Added hidden, so it appears only through showLoadingState or showErrorState.
        hideEmptyView();
    }

    /**
     * Keeps the progress layout up at least 500 ms after loadStartTime: with 200 ms elapsed the
     * swap is posted 300 ms later, and with loadStartTime still 0 it happens at once.
     */
    private void hideLoadingProgress() {
        if (System.currentTimeMillis() - loadStartTime > 500) {
            loadingProgressLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingProgressLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }, 500 - (System.currentTimeMillis() - loadStartTime));
        }
    }

    /**
     * Loading and error states share the same image; loading hides the text and retry button,
     * while error shows both.
     */
    private void showLoadingState() {
        emptyView.setVisibility(View.VISIBLE);
        loadingImage.setImageResource(R.mipmap.list_empty_img);
        loadingText.setVisibility(View.INVISIBLE);
        reloadButton.setVisibility(View.INVISIBLE);
    }


    private void showErrorState() {
        emptyView.setVisibility(View.VISIBLE);
        loadingImage.setImageResource(R.mipmap.list_empty_img);
        loadingText.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * isShown also needs every ancestor visible and the view attached, so while this widget is off
     * screen the overlay's own visibility is left unchanged.
     */
    private void hideEmptyView() {
        if (emptyView.isShown()) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets destroyed first so later loads stop, detaches the view from its parent, halts loading
     * and scripts, clears it and destroys it. A failure in destroy is swallowed, and any other
     * exception is only printed, so teardown never throws.
     */
    public void destroyWebView() {
        try {
            destroyed = true;
            WebView webView = (WebView) getRefreshableView();
            if (webView != null) {
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                try {
                    webView.destroy();
                } catch (Throwable ex) {

                }
            }
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds X-Client on every call and returns the same shared map, not a copy, so a caller's
     * changes reach later loads.
     */
    public Map<String, String> getHeaders() {
        if (headers != null) {
            headers.put("X-Client", BaseDataRequest.getXClient());
            return headers;
        }
        return null;
    }

    public void setShowProgressWhenRefresh(boolean showProgress) {
        this.showProgressWhenRefresh = showProgress;
    }

    public void setShowReloadProgress(boolean showReloadProgress) {
        this.showReloadProgress = showReloadProgress;
    }

    /**
     * A plain native reload that ignores the JS refresh option and does not push cookies.
     */
    public void reloadWebView() {
        ((WebView) getRefreshableView()).reload();
    }

    /**
     * The host activity must forward its results here so the share dialog receives results from
     * the share targets.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareDialog != null) {
            shareDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 解析url中的monthCardId
     */
    private String parseMonthCardId(String url) {
        Uri uri = Uri.parse(url);
        String action = uri.getQueryParameter("action");
        if (!TextUtils.isEmpty(action) && action.equals("monthCard")) {
            String activityId = uri.getQueryParameter("activityid");
            if (!TextUtils.isEmpty(activityId)) {
                return activityId;
            }
        }
        return null;
    }

    /**
     * 微信支付、QQ支付、支付宝支付成功后刷新h5月卡
     */
    class MonthCardPayCallback extends PayHelper.PayCallback<BKMainBrowserActivity> {

        public MonthCardPayCallback(BKMainBrowserActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess() {
            syncCookies();
            reloadWebView();
        }

        @Override
        public void onUnavailable() {
        }

        @Override
        public void onFailure() {
        }
    }


    /**
     * Callbacks the host gets for refresh, progress, errors, page start and finish, and titles;
     * progress and titles are delivered without a null check, so an instance must be supplied.
     */
    public interface PageListener {
        /**
         * 刷新开始
         */
        void onRefreshStart();

        /**
         * 加载中
         */
        void onProgress(WebView view, int pct);

        /**
         * 加载失败
         */
        void onReceivedError2(WebView view, int errorCode, String description,
                              String failingUrl);

        /**
         * 加载完毕
         */
        void onPageFinished2(WebView view, String url);

        /**
         * 准备加载网页
         */
        void onPageStarted2(WebView view, String url, Bitmap favicon);

        /**
         * 自定义事件
         */
        void onExtraEvent(String action, Object param);

        void onTitleReceived(WebView view, String title);
    }
}
