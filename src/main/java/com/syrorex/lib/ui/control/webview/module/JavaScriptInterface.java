/*
 * Saves a page's blob download to the public Downloads folder. getBase64StringFromBlobUrl builds a
 * script that fetches the blob inside the page, reads it as a data URL and passes it to
 * getBase64FromBlobData through the bridge registered as NAME. That method decodes the data,
 * writes the file and reports the outcome in a toast. The script calls back only on HTTP status
 * 200, so a failed fetch produces no toast at all.
 */
package com.syrorex.lib.ui.control.webview.module;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Saves blob: downloads. A blob URL lives only inside the page, so the page reads it as a data URL
 * (getBase64StringFromBlobUrl) and hands it to this bridge, registered under NAME.
 */
public class JavaScriptInterface {
    public static final String NAME = "SwingBlobDownloader";
    public Activity mActivity;

    public JavaScriptInterface(Activity activity) {
        this.mActivity = activity;
    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal, so
        // quotes or backslashes in it do not end the string early.
        return "(function() {"
                + "var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', " + JSONObject.quote(blobUrl) + ", true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function() {"
                + "if (this.status == 200) {"
                + "var reader = new FileReader();"
                + "reader.onloadend = function() { " + NAME + ".getBase64FromBlobData(reader.result); };"
                + "reader.readAsDataURL(this.response);"
                + "}};"
                + "xhr.send();"
                + "})();";
    }

    /**
     * Takes a data URL ("data:<mime type>;base64,<data>") and writes it to Downloads.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl) {
        try {
            File file = saveToDownloads(dataUrl);
            // Bridge calls run on a WebView background thread, which is why showToast posts to the
            // UI thread.
            showToast("Saved " + file.getName() + " to Downloads");
        } catch (IOException | IllegalArgumentException e) {
            Log.e("JavaScriptInterface", "blob download failed", e);
            showToast("Download failed");
        }
    }

    public File saveToDownloads(String dataUrl) throws IOException {
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 0) {
            throw new IllegalArgumentException("not a data URL");
        }
        // Example: for "data:image/png;base64,AAAA" the text between "data:" and the comma is
        // "image/png;base64", and the split keeps "image/png".
        String mimeType = dataUrl.substring(5, comma).split(";")[0];
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        byte[] data = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // With no known extension the file ends in .bin; the millisecond timestamp gives
        // successive saves different names unless two fall in the same millisecond.
        File file = new File(dir, "blob_" + System.currentTimeMillis() + "." + (extension != null ? extension : "bin"));
        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(data);
        } finally {
            output.close();
        }
        return file;
    }

    public final void showToast(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
