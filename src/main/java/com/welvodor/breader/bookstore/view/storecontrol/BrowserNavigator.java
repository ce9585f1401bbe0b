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
     * Goes one page back and shows that page's title again. Returns true, going nowhere, on the page
     * the browser was opened with: the back press then falls to the screen, which closes.
     */
    public static boolean goBack(IFWebView view, String currentUrl, String initialUrl,
                                 IFWebView.PageListener listener) {
        if (currentUrl != null && currentUrl.equals(initialUrl)) {
            return true;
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
        return false;
    }

    /**
     * Nothing is left to go back to: the back press falls to the screen, which closes.
     */
    public static boolean close(IFWebView view, IFWebView.PageListener listener) {
        return true;
    }
}
