/*
 * Robolectric tests for file downloads started from the web view. They cover the confirm dialog
 * and the listener's default path, which saves into the public Downloads folder and opens the file
 * through the app's file provider. They also cover the in-app downloader driven by a stored file
 * name, blob URLs read inside the page, and downloads handed to the system download manager. A
 * local HTTP server serves the file bodies. Because downloads finish off the main thread, the
 * tests wait for a visible effect, such as a started activity or a toast, before checking the
 * saved files.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.syrorex.lib.ui.control.webview.model.DownloadFile;
import com.syrorex.lib.ui.control.webview.module.JavaScriptInterface;
import com.syrorex.lib.ui.control.webview.utils.Downloader;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.utils.DownloadUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The body served under /files/; its length of 1000 is also passed as the download's size.
     */
    public static final byte[] CONTENT = new byte[1000];

    public HttpServer server;
    public String baseUrl;
    public String cookie;
    public WebActivity activity;
    public Downloader downloader;
    public File downloads;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(CONTENT, (byte) 'x');
        // Port 0 lets the system pick a free port, which is read back when baseUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/small/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no content length
            try (OutputStream body = exchange.getResponseBody()) {
                body.write("small".getBytes());
            }
        });
        server.createContext("/files/", exchange -> {
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(CONTENT);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        activity = TestSupport.webActivity();
        // The web view's download listener is the Downloader under test.
        downloader = (Downloader) shadowOf(activity.getMainWebView()).getDownloadListener();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Downloads starts empty in every test, so file counts and listings compare exactly.
        for (File old : downloads.listFiles()) old.delete();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts a download as the web view would, accepts it in the confirm dialog, and idles the
     * main looper so the work the click posted runs.
     */
    public void confirmDownload(String url, String contentDisposition) {
        downloader.onDownloadStart(url, "TestAgent", contentDisposition, "application/pdf", CONTENT.length);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConfirmedDownloadIsSavedAndOpened() throws Exception {
        confirmDownload(baseUrl + "report.pdf", "attachment; filename=\"report.pdf\"");
        // The download runs in the background; a started activity is the sign that it finished and
        // the file was opened.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(downloads, "report.pdf").toPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened URI points into the provider's external Download path under the saved name.
        assertEquals("content://com.syrorex.webapp.fileprovider/external/Download/report.pdf", view.getDataString());

        // "No" downloads nothing
        downloader.onDownloadStart(baseUrl + "other.pdf", "TestAgent", null, "application/pdf", CONTENT.length);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start of the toast is checked, since the cancel message may be followed by more
        // text; the single file left is still the earlier report.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.download_cancel_msg)));
        assertEquals(1, downloads.list().length);

        // a failed download opens nothing and says so
        confirmDownload(baseUrl.replace("/files/", "/missing/") + "gone.pdf", null);
        // The /missing/ path has no handler, so the server answers 404 and the download fails.
        TestSupport.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEncodedFileNameIsDecodedAndKeptInDownloads() throws Exception {
        // The name is URL-decoded to ../../secret notes.pdf, then each slash becomes an
        // underscore, which gives .._.._secret notes.pdf as the only file in Downloads.
        confirmDownload(baseUrl + "x", "attachment; filename=\"..%2F..%2Fsecret%20notes.pdf\"");
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList(".._.._secret notes.pdf"), Arrays.asList(downloads.list()));
    }

    @Test
    public void theInAppDownloaderSavesUnderTheChosenName() throws Exception {
        // Switches the listener to the in-app downloader, which stores the chosen name in shared
        // preferences for DownloadFile to read.
        downloader.useInappDownloader = true;
        confirmDownload(baseUrl + "a.pdf", "attachment; filename=\"inapp.pdf\"");
        assertEquals("inapp.pdf", PreferenceManager.getDefaultSharedPreferences(activity).getString("downloadedfilename", null));
        TestSupport.waitFor(() -> "Download finished".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(downloads, "inapp.pdf").toPath()));

        // a small file sent with no length is saved and reported finished too
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("downloadedfilename", "small.txt").commit();
        ShadowToast.reset();
        // /small/ sends a zero length header, which the server treats as chunked, so the size is
        // not known until the body ends.
        new DownloadFile(activity).execute(baseUrl.replace("/files/", "/small/"));
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
        assertEquals("small", new String(Files.readAllBytes(new File(downloads, "small.txt").toPath())));

        // a stored name that leads out of Downloads is refused
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("downloadedfilename", "../escape.pdf").commit();
        // The name comes from the stored ../escape.pdf, not from b.pdf in the URL, and it is
        // rejected, so nothing is written beside Downloads.
        new DownloadFile(activity).execute(baseUrl + "b.pdf");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        assertFalse(new File(downloads.getParentFile(), "escape.pdf").exists());
    }

    @Test
    public void aBlobIsReadInThePageAndSaved() throws Exception {
        // For a blob URL the listener injects script that reads the blob with XHR inside the page
        // and passes the result, as a data URL, to the bridge.
        downloader.onDownloadStart("blob:https://app.sample-site.example/1234", "TestAgent", null, "text/plain", 5);
        String script = shadowOf(activity.getMainWebView()).getLastEvaluatedJavascript();
        // JSONObject.quote turns the URL into a quoted JavaScript string literal, which is how it
        // appears in the script.
        assertTrue(script, script.contains("xhr.open('GET', " + JSONObject.quote("blob:https://app.sample-site.example/1234") + ", true)"));
        assertTrue(script, script.contains(JavaScriptInterface.NAME + ".getBase64FromBlobData(reader.result)"));

        JavaScriptInterface bridge = (JavaScriptInterface) activity.swingWebViewControl.getJavascriptInterface(JavaScriptInterface.NAME);
        // The bridge decodes the base64 part of the data URL and writes the file at once, under a
        // name starting with blob_.
        bridge.getBase64FromBlobData("data:text/plain;base64," + Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP));
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("blob_"));
        assertEquals("hello", new String(Files.readAllBytes(saved[0].toPath())));

        // Input that is not a data URL ends in a failure toast, posted to the main looper.
        bridge.getBase64FromBlobData("not a data url");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The system download manager's part: the type of a finished download.
     */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Reports an APK type for any finished download, so the opening intent carries that type.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void downloadAndRunOpensTheFileWhenTheDownloadManagerIsDone() {
        DownloadUtils utils = new DownloadUtils(activity);
        // downloadAndRun enqueues one request with the system download manager and opens the file
        // only when a completion broadcast for that id reports success.
        utils.downloadAndRun(baseUrl + "setup.apk", "setup.apk");
        DownloadManager manager = (DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The id the shadow gives the request is not known in advance, so ids from 0 up are
        // scanned for the request just enqueued.
        long id = 0;
        while (shadowOf(manager).getRequest(id) == null && id < 100) id++;
        // A broadcast for a different id is ignored, and nothing opens.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Marking the request successful before its broadcast lets the receiver open the file,
        // with the type reported by the shadow above.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.syrorex.webapp.fileprovider/external/Download/setup.apk", open.getDataString());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // The request fetched the URL it was given.
        assertEquals(baseUrl + "setup.apk", shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());

        // a failed download opens nothing
        utils.downloadAndRun(baseUrl + "broken.apk", "broken.apk");
        // The second request has a later id, so the scan starts just after the first one.
        long failed = id + 1;
        while (shadowOf(manager).getRequest(failed) == null && failed < 100) failed++;
        shadowOf(shadowOf(manager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A name leading out of Downloads is refused with a toast before anything is enqueued, so
        // the request count stays at two.
        utils.downloadAndRun(baseUrl + "x", "../outside.apk");
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
