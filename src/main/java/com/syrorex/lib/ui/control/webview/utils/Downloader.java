/*
 * Handles downloads started from a WebView page. For an ordinary URL, it guesses a file name,
 * decodes the name when it looks percent-encoded, flattens any path separators and asks the user
 * in a dialog. On yes, the file goes either to the in-app DownloadFile task or, by default, to a
 * DownloadImpl request carrying the page's cookie and user agent. When that request finishes, its
 * notification is removed after a short delay and, on success, the file is offered to a viewer
 * app. blob: URLs skip the dialog and are handed to a script run in the page.
 */
package com.syrorex.lib.ui.control.webview.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.Extra;
import com.download.library.ResourceRequest;
import com.syrorex.lib.ui.control.webview.model.DownloadFile;
import com.syrorex.lib.ui.control.webview.module.JavaScriptInterface;
import com.syrorex.webview.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader implements DownloadListener {

    public Activity mActivity;
    /**
     * Chooses the download path when the user confirms. False, the default, uses DownloadImpl;
     * true uses the DownloadFile task.
     */
    public boolean useInappDownloader = false;

    public ConcurrentHashMap mDownloadTasks = new ConcurrentHashMap<>();
    public WebView webView;

    public NotificationManager nm;

    public Downloader(Activity activity, WebView webview) {
        this.mActivity = activity;
        this.webView = webview;
    }

    /**
     * Targets the public Downloads directory, with the given cookie header and the library's
     * download indicator on. The request is only built here; it starts in taskEnqueue.
     */
    public ResourceRequest createResourceRequest(String url,String cookie) {
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        nm = (NotificationManager) this.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        ResourceRequest result = DownloadImpl
                .getInstance(mActivity)
                .with(url)
                .targetDir(storage)
                .addHeader("Cookie",cookie)
                .setEnableIndicator(true);// force open indicator

        return result;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


        // blob: URLs exist only inside the page, so no dialog is shown. Instead, a script built
        // from the URL runs in this WebView, and the callback ignores its return value.
        if (url.startsWith("blob:")) {
            Toast.makeText(mActivity.getApplicationContext(), "Downloading blob file to Downloads folder", Toast.LENGTH_SHORT).show();

            webView.evaluateJavascript(JavaScriptInterface.getBase64StringFromBlobUrl(url),new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value) {
                }
            });

        } else {
            downloadDialog(url, userAgent, contentDisposition, mimetype);
        }
    }

    /**
     * Posts the cancel to the main looper with a 500 ms delay, so this method can be called from
     * any thread.
     */
    public final void cancelDownloadNotification(final int id) {
        NotificationManager nm = (NotificationManager) this.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(
                () -> nm.cancel(id), 500L);
    }

    public void taskEnqueue(ResourceRequest resourceRequest) {
        // Starts the download. The onStart and onProgress overrides only defer to the base
        // adapter; onResult handles the end.
        resourceRequest.enqueue(new DownloadListenerAdapter() {
            @Override
            public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
                super.onStart(url, userAgent, contentDisposition, mimetype, contentLength, extra);
            }

            @Override
            public void onProgress(String url, long downloaded, long length, long usedTime) {
                super.onProgress(url, downloaded, length, usedTime);
            }

            @Override
            public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                // Runs for both success and failure; a failure has no file to report or open.
                cancelDownloadNotification(resourceRequest.getDownloadTask().getId());
                if (throwable != null || path == null) {
                    Toast.makeText(mActivity, "Download failed", Toast.LENGTH_SHORT).show();
                    return super.onResult(throwable, path, url, extra);
                }
                Log.i("ContentValues", " path:" + path + " url:" + url + " length:" + new File(path.getPath()).length());

                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.download_complete_msg), Toast.LENGTH_SHORT).show();

                // create an intent to open the downloaded file with a matching viewer
                File downloadedFile = new File(path.getPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri fileUri;
                // from API 24 on, the file is shared through the FileProvider
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".fileprovider", which must match a
                    // provider declared for the app. The read grant lets the viewer open the
                    // content URI.
                    fileUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName()+".fileprovider", downloadedFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    fileUri = Uri.fromFile(downloadedFile);
                }
                intent.setData(fileUri);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                } else {
                    // If no viewer resolves, the start is still tried inside a try, so a missing
                    // app is only printed instead of crashing the callback.
                    try {
                        mActivity.startActivity(intent);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
                return super.onResult(throwable, path, url, extra);
            }
        });
    }

    /**
     * Treats a string as encoded when UTF-8 decoding changes it. "a%20b.pdf" decodes to "a b.pdf"
     * and returns true, while "report.pdf" returns false. "50%.pdf" also returns false, because
     * its bad escape throws IllegalArgumentException. A plus sign also counts as encoded, since
     * the decoder turns it into a space.
     */
    public boolean isUrlEncoded(String url) {
        try {// Try to decode the URL
            String decodedUrl = URLDecoder.decode(url, "UTF-8");

            // If the decoded URL is different from the original URL, it means it was encoded
            return !decodedUrl.equals(url);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 encoding is always supported, so this exception should never occur
            throw new RuntimeException("UTF-8 encoding is not supported", e);
        } catch (IllegalArgumentException e) {
            // If the URL is invalid or not encoded properly, an IllegalArgumentException may be thrown
            return false;
        }
    }

    /**
     * Replaces forward and back slashes with underscores so the name cannot point into a
     * subdirectory, and turns a bare "." or ".." into "_" or "__". For example, "a/../b" becomes
     * "a_.._b". Null passes through as null.
     */
    private static String toPlainFileName(String name) {
        if (name == null) {
            return null;
        }
        String plain = name.replace('/', '_').replace('\\', '_');
        if (plain.equals(".") || plain.equals("..")) {
            plain = plain.replace('.', '_');
        }
        return plain;
    }

    /**
     * Builds and shows the confirm dialog; the chosen downloader runs only from the yes button,
     * using the name worked out here.
     */
    public void downloadDialog(final String url, String userAgent, final String contentDisposition,
                               final String mimetype) { // showing confirm download dialog
        Log.d("Download", "***** onDownloadStart()");
        Log.d("Download", "***** onDownloadStart() - url : " + url);
        Log.d("Download", "***** onDownloadStart() - userAgent : " + userAgent);
        Log.d("Download", "***** onDownloadStart() - contentDisposition : " + contentDisposition);
        Log.d("Download", "***** onDownloadStart() - mimeType : " + mimetype);
        // The guess uses the URL, content disposition and MIME type.
        String filename = Utils.guessFileName(url, contentDisposition, mimetype);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("File Download");
        boolean isEncodedFileName = isUrlEncoded(filename);
        if (isEncodedFileName) {
            // The URL can be decoded and the result is different from the original URL, it means it may be encoded
            try {
                filename = java.net.URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Flattening happens after decoding, so an encoded "%2F" that decodes to "/" is still
        // replaced.
        filename = toPlainFileName(filename);
        // Effectively final copy for the click listeners below.
        String finalFilename = filename;

        builder.setMessage(mActivity.getResources().getString(R.string.download_confirm_msg) + "?");
        builder.setPositiveButton(
                mActivity.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (useInappDownloader) {
                            // DownloadFile reads its file name from this preference.
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("downloadedfilename", finalFilename).apply();
                            DownloadFile downloaderTask = new DownloadFile(mActivity);
                            // The URL is the task's only argument; the name travels through the
                            // preference written just before.
                            downloaderTask.execute(url);
                        } else {
                            // Sends the WebView's cookie for this URL so downloads that need the
                            // page's session keep it; it is null when no cookie is set.
                            String cookie = CookieManager.getInstance().getCookie(url);

                            ResourceRequest resourceRequest = createResourceRequest(url,cookie);
                            if (isEncodedFileName) {
                                resourceRequest.setContentDisposition("attachment;filename=\""+finalFilename+"\"");
                            }else{
                                resourceRequest.setContentDisposition("attachment;filename=\""+finalFilename+"\"");
                            }

                            resourceRequest.addHeader("Cookie",cookie);
                            // Sends the page's user agent so the server sees the same client as
                            // the WebView.
                            resourceRequest.addHeader("User-Agent",userAgent);
                            // start task
                            taskEnqueue(resourceRequest);
                        }
                    }
                });

        builder.setNegativeButton(mActivity.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel the dialog
                        dialog.cancel();
                        // The toast names the file that was declined.
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.download_cancel_msg) + " " + finalFilename, Toast.LENGTH_SHORT).show();
                    }
                });
        // show the dialog
        builder.show();
    }

}
