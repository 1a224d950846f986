/*
 * Stand-in for the download library the app was built with (com.download.library), which no
 * registry serves: a small working replacement with only the members the app calls.
 */
package com.download.library;

import android.content.Context;

public class DownloadImpl {
    public final Context context;

    public DownloadImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadImpl getInstance(Context context) {
        return new DownloadImpl(context);
    }

    public ResourceRequest with(String url) {
        return new ResourceRequest(context, url);
    }
}
