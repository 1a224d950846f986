/*
 * Defines the callbacks a web view client reports to: lifecycle changes by event name, progress,
 * popups and closing sub views, plus webViewEvent, whose ResultModel tells the caller whether
 * custom code handled the event and what to return.
 */
package com.syrorex.lib.ui.control.webview;

import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

public interface SwingWebViewChangeInterface {
    void createPopupWindow(WebView view, boolean dialog, Message msg);
    void onProgressChanged(WebView view, int newProgress);
    void webViewChange(View view, String url, String eventName);
    ResultModel webViewEvent(View webview, HashMap parameter, String eventName);
    void closeSubWebView(WebView view);
    class ResultModel {
        public boolean isCustomHandle = false;
        public Object retValue;

    }
}
