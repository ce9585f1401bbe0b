// Stand-in for the Bonree APM agent's WebView instrumentation: does the call it wraps.
package com.bonree.agent.android.instrumentation;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewInstrumentation {

    public static void setsetWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** The agent only reports page-load progress; nothing is kept here. */
    public static void setProgressChanged(WebView webView, int progress) {
    }
}
