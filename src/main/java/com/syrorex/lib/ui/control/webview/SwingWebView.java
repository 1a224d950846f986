/*
 * A WebView whose constructor turns on JavaScript, DOM storage and script-opened windows. The
 * subWebView flag marks an instance created to host a window that a page opened. firstLoadForBlank
 * is a plain flag that other code sets and reads.
 */
package com.syrorex.lib.ui.control.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's WebView: scripts, storage and page-opened windows on. A sub web view is one a page opened
 * with window.open.
 */
public class SwingWebView extends WebView {
    public boolean subWebView;
    public boolean firstLoadForBlank = false;

    public SwingWebView(Context context) {
        this(context, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public SwingWebView(Context context, boolean subWebView) {
        super(context);
        this.subWebView = subWebView;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With multiple windows supported, window.open goes to the chrome client's onCreateWindow
        // instead of loading the target in this view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
    }

    public boolean isSubWebView() {
        return subWebView;
    }

    public boolean isFirstLoadForBlank() {
        return firstLoadForBlank;
    }

    public void setFirstLoadForBlank(boolean firstLoadForBlank) {
        this.firstLoadForBlank = firstLoadForBlank;
    }
}
