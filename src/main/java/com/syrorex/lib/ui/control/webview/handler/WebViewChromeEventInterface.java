package com.syrorex.lib.ui.control.webview.handler;

import android.webkit.WebView;

/**
 * Page title and load progress, as the chrome client hands them on.
 */
public interface WebViewChromeEventInterface {
    void onReceivedTitle(WebView webview, String title);
    /**
     * newProgress runs from 0 to 100, and 100 means the page has finished loading.
     */
    void onProgressChanged(WebView view, int newProgress);
}
