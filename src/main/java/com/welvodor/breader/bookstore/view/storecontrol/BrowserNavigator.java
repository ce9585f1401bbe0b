package com.welvodor.breader.bookstore.view.storecontrol;

import android.webkit.WebView;

import java.util.List;

/**
 * Back navigation of IFWebView: the history of pages with their titles, newest last.
 */
public class BrowserNavigator {

    public static void addTitle(List<String> titles, String title) {
        titles.add(title);
    }

    /**
     * Goes one page back and shows that page's title again. On the page the browser was opened with
     * nothing is consumed, so the screen closes.
     */
    public static boolean goBack(IFWebView view, String currentUrl, String initialUrl,
                                 IFWebView.PageListener listener) {
        if (currentUrl != null && currentUrl.equals(initialUrl)) {
            return false;
        }
        WebView webView = (WebView) view.getRefreshableView();
        webView.goBack();
        view.setStep(view.getStep() - 1);
        List<String> titles = view.getTitles();
        if (!titles.isEmpty()) {
            titles.remove(titles.size() - 1);
        }
        if (listener != null && !titles.isEmpty()) {
            listener.onTitleReceived(webView, titles.get(titles.size() - 1));
        }
        return true;
    }

    /**
     * Nothing is left to go back to: the back press is not consumed and the screen closes.
     */
    public static boolean close(IFWebView view, IFWebView.PageListener listener) {
        return false;
    }
}
