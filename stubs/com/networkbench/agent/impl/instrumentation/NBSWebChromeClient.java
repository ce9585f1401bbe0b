// Stand-in for the NBS (Tingyun) APM agent's page monitor: the agent injects its script here; nothing to do.
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebView;

public class NBSWebChromeClient {

    public static void initJSMonitor(WebView webView, int progress) {
    }
}
