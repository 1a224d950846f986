/*
 * Gives the app a hook for web view events: webViewEvent receives the view, a parameter map and an
 * event name, and answers with a ResultModel saying whether custom code took the event over.
 */
package com.syrorex.custom;

import android.view.View;

import com.syrorex.lib.ui.control.webview.SwingWebViewChangeInterface;
import com.syrorex.webapp.activity.WebActivity;

import java.util.HashMap;

public class CustomWebViewEventHandler {
    public WebActivity mainActivity;

    public CustomWebViewEventHandler(WebActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public SwingWebViewChangeInterface.ResultModel webViewEvent(View view, HashMap parameter, String event) {
        // The returned model keeps isCustomHandle false and retValue null, and neither
        // shouldOverrideUrlLoading branch changes it, so a caller checking the flag goes on with
        // its own default handling.
        SwingWebViewChangeInterface.ResultModel ret = new SwingWebViewChangeInterface.ResultModel();

        //---------------------------- shouldOverrideUrlLoading Custom Event Area -------------------------------//
        if ("shouldOverrideUrlLoading".equals(event)) {

        } else if ("shouldOverrideUrlLoading-request".equals(event)) {
        }
        //---------------------------- shouldOverrideUrlLoading Custom Event Area Finish -------------------------------//

        return ret;
    }
}
