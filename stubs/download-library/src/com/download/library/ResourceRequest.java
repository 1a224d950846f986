/*
 * Stand-in for the download library's request (see DownloadImpl): a GET with the request's headers,
 * saved into the target folder under the content-disposition file name.
 */
package com.download.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceRequest {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public final Context context;
    public final DownloadTask downloadTask = new DownloadTask();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ResourceRequest(Context context, String url) {
        this.context = context;
        downloadTask.url = url;
    }

    public ResourceRequest targetDir(File dir) {
        downloadTask.targetDir = dir;
        return this;
    }

    public ResourceRequest addHeader(String name, String value) {
        downloadTask.headers.put(name, value);
        return this;
    }

    /**
     * The stub only stores this flag and nothing in its download path reads it, so no progress
     * notification appears whatever it is set to, unlike the library, which shows download
     * progress in the notification bar when the indicator is enabled.
     */
    public ResourceRequest setEnableIndicator(boolean enableIndicator) {
        downloadTask.enableIndicator = enableIndicator;
        return this;
    }

    public ResourceRequest setContentDisposition(String contentDisposition) {
        downloadTask.contentDisposition = contentDisposition;
        return this;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void enqueue(final DownloadListenerAdapter listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = download(listener);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(null, Uri.fromFile(file), downloadTask.url, downloadTask);
                        }
                    });
                } catch (final IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(e, null, downloadTask.url, downloadTask);
                        }
                    });
                }
            }
        });
    }

    public final File download(final DownloadListenerAdapter listener) throws IOException {
        final long started = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadTask.url).openConnection();
        for (Map.Entry<String, String> header : downloadTask.headers.entrySet()) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + downloadTask.url);
        }
        final String disposition = downloadTask.contentDisposition != null
                ? downloadTask.contentDisposition : connection.getHeaderField("Content-Disposition");
        final String mimeType = connection.getContentType();
        final long length = connection.getContentLengthLong();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(downloadTask.url, downloadTask.headers.get("User-Agent"), disposition, mimeType, length, downloadTask);
            }
        });

        // a name the request gives is kept as it is, whatever type the response reports
        String name = new File(URLUtil.guessFileName(downloadTask.url, disposition,
                downloadTask.contentDisposition != null ? null : mimeType)).getName();
        downloadTask.targetDir.mkdirs();
        File file = new File(downloadTask.targetDir, name);
        InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
                final long downloaded = total;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(downloadTask.url, downloaded, length, System.currentTimeMillis() - started);
                    }
                });
            }
        } finally {
            output.close();
            input.close();
            connection.disconnect();
        }
        return file;
    }

    public final void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
