package com.welvodor.breader.bookstore.view.storecontrol;

/**
 * How a page wants refresh, back and close handled: when a flag is set, IFWebView calls the page's
 * own refresh(), back() or close() script instead. The page sets it through JsBridge.setOption.
 */
public class BrowserOption {
    private boolean jsRefreshEnabled;
    private boolean jsBackEnabled;
    private boolean jsCloseEnabled;

    public boolean isJsRefreshEnabled() {
        return jsRefreshEnabled;
    }

    public boolean isJsBackEnabled() {
        return jsBackEnabled;
    }

    public boolean isJsCloseEnabled() {
        return jsCloseEnabled;
    }
}
