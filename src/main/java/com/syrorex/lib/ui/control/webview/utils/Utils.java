/*
 * Picks a download's file name by passing the URL, Content-Disposition header and MIME type to
 * URLUtil.guessFileName.
 */
package com.syrorex.lib.ui.control.webview.utils;

import android.webkit.URLUtil;

public class Utils {
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
