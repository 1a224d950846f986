/*
 * Holds the activity it is created with and does nothing else.
 */
package com.syrorex.lib.ui.control.webview.handler;

import android.app.Activity;

public class UploadHandler {

    public Activity mActivity;

    public UploadHandler(Activity activity) {
        this.mActivity = activity;
    }
}
