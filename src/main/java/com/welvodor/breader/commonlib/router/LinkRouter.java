package com.welvodor.breader.commonlib.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.external.AppConfigManager;

/**
 * Opens the app's screens for links. Screens are named by class, so this module needs neither
 * the reader nor the store:
 * breader://bookview?bookId=..&chapterNum=..&offset=.. opens the reader,
 * breader://browser?url=.. opens a web page in the store's browser.
 */
public class LinkRouter {
    private static final String TAG = "LinkRouter";
    private static final String READER = "com.welvodor.breader.bookview.view.BKBookViewActivity";
    private static final String BROWSER = "com.welvodor.breader.bookstore.view.BKMainBrowserActivity";

    public static void navigate(String url, String userPath) {
        open(url, userPath, null);
    }

    /**
     * A breader:// link from outside the pages, such as the clipboard.
     */
    public static void route(String link, String source) {
        open(link, null, source);
    }

    /**
     * A bargain activity link is a web page.
     */
    public static void routeBargainLink(String link, String source) {
        openWebPage(link, source);
    }

    public static void openWebPage(String url, String userPath) {
        Context context = CommonLib.appContext;
        Intent intent = browserIntent(context, url, userPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the recharge page; the result comes back to the activity under requestCode.
     */
    public static void startVipActivity(Activity activity, int requestCode) {
        String url = AppConfigManager.getInstance().getRechargeUrl();
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "no recharge url");
            return;
        }
        activity.startActivityForResult(browserIntent(activity, url, null), requestCode);
    }

    /**
     * Adds key=value to the query; an empty value or a key already present leaves it as it is.
     */
    public static Uri appendParam(Uri uri, String key, String value) {
        if (TextUtils.isEmpty(value) || uri.getQueryParameter(key) != null) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(key, value).build();
    }

    private static void open(String link, String userPath, String source) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Uri uri = Uri.parse(link);
        if (!"breader".equals(uri.getScheme())) {
            openWebPage(link, userPath);
            return;
        }
        Context context = CommonLib.appContext;
        Intent intent;
        if ("bookview".equals(uri.getHost())) {
            intent = new Intent().setClassName(context, READER);
            intent.putExtra("bookId", uri.getQueryParameter("bookId"));
            putInt(intent, uri, "chapterNum");
            putInt(intent, uri, "offset");
            intent.putExtra("userPath", userPath);
            intent.putExtra("source", source);
        } else if ("browser".equals(uri.getHost()) && !TextUtils.isEmpty(uri.getQueryParameter("url"))) {
            intent = browserIntent(context, uri.getQueryParameter("url"), userPath);
        } else {
            Log.w(TAG, "no route for " + link);
            return;
        }
        // The link itself, under the key BKBaseFragmentActivity reads for the userPath query.
        intent.putExtra(ARouter.RAW_URI, link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Intent browserIntent(Context context, String url, String userPath) {
        Intent intent = new Intent().setClassName(context, BROWSER);
        intent.putExtra("url", url);
        intent.putExtra("userPath", userPath);
        return intent;
    }

    /**
     * A missing or malformed number leaves the extra out, so the reader keeps its default.
     */
    private static void putInt(Intent intent, Uri uri, String name) {
        try {
            intent.putExtra(name, Integer.parseInt(uri.getQueryParameter(name)));
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad " + name + " in " + uri);
        }
    }
}
