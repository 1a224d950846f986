package com.syrorex.lib.ui.control.webview.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Web links stay in the web view; any other scheme (tel:, sms:, market: ...) goes to the app that
 * handles it.
 */
public class UrlHandler {
    public Activity mActivity;

    public UrlHandler(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Returning false lets the WebView load http(s) itself. Returning true means the link was
     * taken here, even when no app accepted it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // A scheme no installed app handles is only logged, and the view stays on its current
            // page.
            System.out.println(e);
        }
        return true;
    }
}
