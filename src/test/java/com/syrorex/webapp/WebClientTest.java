/*
 * Exercises SwingWebClient inside a WebActivity built by WebScreenTest.webActivity. It covers URL
 * routing in both shouldOverrideUrlLoading forms, the custom event hook that can take over
 * routing, the scripts run at page start and finish, and the SSL error dialog. Results are read
 * from Robolectric shadows: started intents, the last loaded URL and the last evaluated
 * JavaScript.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syrorex.custom.CustomWebViewEventHandler;
import com.syrorex.lib.ui.control.webview.SwingWebClient;
import com.syrorex.lib.ui.control.webview.SwingWebView;
import com.syrorex.lib.ui.control.webview.SwingWebViewChangeInterface;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    /**
     * This helper asserts that the client claimed the URL, using the URL as the failure message.
     * It returns the intent that was started, or null when none was. Each call removes the intent
     * it reads, so the next call sees only what follows.
     */
    public static Intent opened(WebActivity activity, String url) {
        assertTrue(url, activity.swingWebViewControl.getSwingWebClient().shouldOverrideUrlLoading(activity.getMainWebView(), url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds a request for the WebResourceRequest overload: a main-frame GET with a user gesture,
     * not a redirect, and no headers.
     */
    public static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    @Test
    public void webLinksStayAndOtherLinksGoToOtherApps() {
        WebActivity activity = WebScreenTest.webActivity(null);
        SwingWebClient client = activity.swingWebViewControl.getSwingWebClient();
        // A link on the app's own host returns false, so the WebView loads it itself and nothing
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.getMainWebView(), "https://app.sample-site.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("https://www.youtube.com/watch?v=x", opened(activity, "https://www.youtube.com/watch?v=x").getDataString());
        assertEquals("market://details?id=com.app", opened(activity, "https://play.google.com/store/apps/details?id=com.app").getDataString());
        // mailto links become ACTION_SENDTO intents, and tel links become ACTION_VIEW intents with
        // the URI unchanged.
        Intent mail = opened(activity, "mailto:someone@sample-site.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Intent call = opened(activity, "tel:0123");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:0123", call.getDataString());

        // The request overload routes an app-host link the same way as the String form.
        assertFalse(client.shouldOverrideUrlLoading(activity.getMainWebView(), request("https://app.sample-site.example/page")));
        // an intent: link that no listed activity resolves but that starts is started once
        assertTrue(client.shouldOverrideUrlLoading(activity.getMainWebView(), request("intent://scan/#Intent;scheme=zxing;package=com.scanner;end")));
        assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // an intent: link whose app is missing falls back to its browser_fallback_url in the page
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.getMainWebView(), request(
                "intent://scan/#Intent;scheme=zxing;package=com.scanner;S.browser_fallback_url=https%3A%2F%2Fapp.sample-site.example%2Fscan;end")));
        assertEquals("https://app.sample-site.example/scan", shadowOf(activity.getMainWebView()).getLastLoadedUrl());
        // nor its app nor the store: the link is handled, nothing starts and the app goes on
        assertTrue(client.shouldOverrideUrlLoading(activity.getMainWebView(), request("intent://scan/#Intent;scheme=zxing;package=com.scanner;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theCustomEventHookIsAskedFirst() {
        WebActivity activity = WebScreenTest.webActivity(null);
        // Replaces the handler the client consults. It claims only shouldOverrideUrlLoading calls
        // whose url ends in /mine, and always offers true as the value.
        activity.customWebViewEventHandler = new CustomWebViewEventHandler(activity) {
            @Override
            public SwingWebViewChangeInterface.ResultModel webViewEvent(View view, HashMap parameter, String event) {
                SwingWebViewChangeInterface.ResultModel ret = new SwingWebViewChangeInterface.ResultModel();
                ret.isCustomHandle = "shouldOverrideUrlLoading".equals(event) && ((String) parameter.get("url")).endsWith("/mine");
                ret.retValue = true;
                return ret;
            }
        };
        SwingWebClient client = activity.swingWebViewControl.getSwingWebClient();
        // For /mine the hook's value true comes back. For /other the hook does not claim the call,
        // so normal routing returns false for the app host even though retValue is true.
        assertTrue(client.shouldOverrideUrlLoading(activity.getMainWebView(), "https://app.sample-site.example/mine"));
        assertFalse(client.shouldOverrideUrlLoading(activity.getMainWebView(), "https://app.sample-site.example/other"));
    }

    @Test
    public void pageStartAndFinishRunTheAssetScriptsWithTheAppId() {
        WebActivity activity = WebScreenTest.webActivity(null);
        SwingWebView main = activity.getMainWebView();
        SwingWebClient client = activity.swingWebViewControl.getSwingWebClient();

        // The favicon is null. The evaluated script starts with the start script's first comment
        // line and ends with the appId and TMP_PW assignments for the app's host.
        client.onPageStarted(main, "https://app.sample-site.example/", null);
        String start = shadowOf(main).getLastEvaluatedJavascript();
        assertTrue(start, start.startsWith("// Run at page start"));
        assertTrue(start, start.endsWith("swingDeviceStart.appId='" + SwingVariable.APP_ID + "';swingDeviceStart.TMP_PW='';"));

        // These lines set the state a first blank load leaves: the flag on and the view invisible.
        // Finishing the page must clear the flag and make the view visible.
        main.setFirstLoadForBlank(true);
        main.setVisibility(View.INVISIBLE);
        client.onPageFinished(main, "https://app.sample-site.example/");
        String end = shadowOf(main).getLastEvaluatedJavascript();
        assertTrue(end, end.contains("handleCommand: function (command)"));
        assertTrue(end, end.endsWith("swingDeviceScript.appId='" + SwingVariable.APP_ID + "';swingDeviceScript.TMP_PW='';"));
        assertFalse(main.isFirstLoadForBlank());
        assertEquals(View.VISIBLE, main.getVisibility());

        // another site gets the scripts without the app id and password
        client.onPageStarted(main, "https://other-site.example/", null);
        assertFalse(shadowOf(main).getLastEvaluatedJavascript().contains("appId='"));
        client.onPageFinished(main, "https://other-site.example/");
        assertFalse(shadowOf(main).getLastEvaluatedJavascript().contains("TMP_PW='"));
    }

    /**
     * Records whether the client called proceed or cancel. answer stays null if it called neither.
     */
    public static class Answer extends SslErrorHandler {
        public String answer;
        @Override public void proceed() { answer = "proceed"; }
        @Override public void cancel() { answer = "cancel"; }
    }

    @Test
    public void anSslErrorLetsTheUserContinueOrCancel() {
        WebActivity activity = WebScreenTest.webActivity(null);
        WebView main = activity.getMainWebView();
        // The error is an untrusted certificate. Only the dialog message and the handler's answer
        // are checked, not the certificate fields.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("site", "issuer", "", ""), "https://bad.example/");
        // The loop runs twice on one activity with a fresh handler each time: the positive button
        // must proceed and the negative button must cancel.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Answer handler = new Answer();
            activity.swingWebViewControl.getSwingWebClient().onReceivedSslError(main, handler, error);
            // Each pass shows a new dialog, so the latest one belongs to this pass.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.ssl_cert), shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Idling runs any work posted by the click before the answer is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "proceed" : "cancel", handler.answer);
        }
    }
}
