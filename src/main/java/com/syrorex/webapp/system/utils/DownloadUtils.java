/*
 * Downloads a URL into the public Downloads folder through the system DownloadManager, then opens
 * the finished file with a VIEW intent. downloadAndRun first rejects names that resolve outside
 * that folder, copies the WebView cookies for the URL into the request, and enqueues it. It then
 * registers a receiver keyed to the returned download id. On the matching completion the receiver
 * checks the status, opens the file or reports failure, and unregisters itself.
 */
package com.syrorex.webapp.system.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class DownloadUtils {

    public Activity activity;
    public DownloadUtils(Activity activity){
        this.activity = activity;
    }

    /**
     * Resolves the name against the canonical Downloads folder: "docs/a.pdf" stays inside and
     * passes, "../a.pdf" lands outside and fails, and "." resolves to the folder itself, which
     * fails because the path must extend past the trailing separator.
     */
    private static boolean isInDownloadDirectory(String filename) {
        if (filename == null) {
            return false;
        }
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // A canonicalization error counts as outside, so the download is refused.
            return false;
        }
    }

    public void downloadAndRun(String url, final String filename){
        if (!isInDownloadDirectory(filename)) {
            Toast.makeText(activity, "Invalid file name", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "Downloading "+filename, Toast.LENGTH_LONG).show();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Sends the WebView's cookies for this URL so a download behind a logged-in session gets
        // the same session.
        String cookie = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("Cookie", cookie);

        // Allowing scanning through media scanner and add to the other downloaded files list
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        //For setting the downloaded name and putting it to the phone's Download directory

        final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // The same folder and filename are rebuilt in the receiver to locate the file, so the two
        // must stay in step.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // No download service means nothing can be enqueued, so this fails hard instead of
        // continuing.
        if (downloadManager == null) {
            throw new AssertionError();
        }

        long downloadId = 0;

        try {
            // On an enqueue failure the method shows the error and returns before any receiver is
            // registered.
            downloadId = downloadManager.enqueue(request);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        final long finalDownloadId = downloadId;
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // The completion broadcast covers every download, so only the id returned by
                // enqueue is acted on; others are ignored and the receiver stays registered.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (completedId != finalDownloadId) {
                    return;
                }
                // a failed download has nothing to open
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(finalDownloadId));
                // A null cursor, a missing row or any status other than successful all count as
                // failure, and the cursor is closed either way.
                boolean successful = cursor != null && cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                if (cursor != null) cursor.close();
                if (!successful) {
                    Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                    activity.unregisterReceiver(this);
                    return;
                }
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                path += filename;
                Uri uri = Uri.parse("file://" + path);
                File mFile = new File(path);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    Uri uriPath = FileProvider.getUriForFile(ctxt, activity.getPackageName() + ".fileprovider", mFile);
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.setDataAndType(uriPath, downloadManager.getMimeTypeForDownloadedFile(finalDownloadId));
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lets the viewing app read the content URI without holding storage permission
                    // itself.
                    promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivity(promptInstall);
                    activity.unregisterReceiver(this);
                } else {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.setDataAndType(uri, downloadManager.getMimeTypeForDownloadedFile(finalDownloadId));
                    activity.startActivity(install);
                    activity.unregisterReceiver(this);
                }
            }
        };
        //register receiver for when the download is complete
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
