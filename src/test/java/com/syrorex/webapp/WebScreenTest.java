/*
 * Covers WebActivity's handling of its main SwingWebView. This includes the first URL it loads,
 * the progress bar, sub windows from window.open, back presses, and URLs arriving by intent extra,
 * local broadcast or HandleIntent. webActivity and openWindow are helpers that other test classes
 * also call. Tests change static SwingVariable fields, and restore resets them after each test to
 * no init URL, no first run, and the normal page as the first-run page.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.lib.ui.control.webview.SwingWebChromeClient;
import com.syrorex.lib.ui.control.webview.SwingWebView;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * The intent may be null. setup runs the activity through to resume, so its first load has
     * happened when this returns.
     */
    public static WebActivity webActivity(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /**
     * Follows WebView's window.open path: the chrome client must accept the message and place a
     * new view in its WebViewTransport. That view is returned as the sub window.
     */
    public static SwingWebView openWindow(WebActivity activity) {
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = activity.getMainWebView().new WebViewTransport();
        assertTrue(activity.swingWebViewControl.getSwingWebChromeClient().onCreateWindow(activity.getMainWebView(), false, true, msg));
        return (SwingWebView) ((WebView.WebViewTransport) msg.obj).getWebView();
    }

    @After
    public void restore() {
        SwingVariable.INIT_LOAD_URL = null;
        SwingVariable.IS_FIRST_RUN = false;
        SwingVariable.WEBVIEW_FIRST_RUN_SRC = SwingVariable.WEBVIEW_LOAD_SRC;
    }

    @Test
    public void showsTheHomePageWithProgressWindowsAndBack() {
        WebActivity activity = webActivity(null);
        SwingWebView main = activity.getMainWebView();
        assertSame(activity, SwingSingleton.getInstance().getWebActivity());
        // With no intent, no init URL and no first run, the main view loads WEBVIEW_LOAD_SRC.
        assertEquals(SwingVariable.WEBVIEW_LOAD_SRC, shadowOf(main).getLastLoadedUrl());

        SwingWebChromeClient chrome = activity.swingWebViewControl.getSwingWebChromeClient();
        // Below 100 the bar is visible and shows the value. At 100 the bar is gone.
        chrome.onProgressChanged(main, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(main, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // window.open gives a sub window over the page, window.close takes it away
        SwingWebView sub = openWindow(activity);
        assertTrue(sub.isSubWebView());
        // Opening a sub window adds it to webViewFrame. Closing it removes it and clears
        // activity.subWebView.
        assertSame(activity.webViewFrame, sub.getParent());
        chrome.onCloseWindow(sub);
        assertNull(sub.getParent());
        assertNull(activity.subWebView);

        // back: the sub window first, then the page history, then out
        sub = openWindow(activity);
        // With a sub window open, back closes only the sub window.
        activity.onBackPressed();
        assertNull(sub.getParent());
        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        // With history, back goes back once and the activity stays. Without history, the next back
        // finishes the activity.
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        shadowOf(main).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homePageIsTheInitUrlThenTheFirstRunPage() {
        // On a first run with no INIT_LOAD_URL, WEBVIEW_FIRST_RUN_SRC is loaded. Once
        // INIT_LOAD_URL is set it takes precedence, even on a first run.
        SwingVariable.IS_FIRST_RUN = true;
        SwingVariable.WEBVIEW_FIRST_RUN_SRC = "https://app.sample-site.example/welcome";
        assertEquals("https://app.sample-site.example/welcome", shadowOf(webActivity(null).getMainWebView()).getLastLoadedUrl());
        SwingVariable.INIT_LOAD_URL = "https://app.sample-site.example/init";
        assertEquals("https://app.sample-site.example/init", shadowOf(webActivity(null).getMainWebView()).getLastLoadedUrl());
    }

    @Test
    public void linksFromOtherScreensAndPushesLoadInThePage() {
        // The linkUrl inside push_data is loaded at start in place of the home page.
        WebActivity activity = webActivity(new Intent().putExtra("push_data", "{\"linkUrl\":\"https://app.sample-site.example/pushed\"}"));
        WebView main = activity.getMainWebView();
        assertEquals("https://app.sample-site.example/pushed", shadowOf(main).getLastLoadedUrl());

        // The name extra of a handle_intent local broadcast is loaded. LocalBroadcastManager
        // delivers through the main looper, which is why the idle is needed.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("handle_intent").putExtra("name", "https://app.sample-site.example/bookmark"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.sample-site.example/bookmark", shadowOf(main).getLastLoadedUrl());

        // A URL ending in #target=_system goes out as an ACTION_VIEW intent with the whole URL,
        // fragment included, and the page keeps the URL it had before.
        activity.HandleIntent("https://other.example/doc#target=_system");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/doc#target=_system", outside.getDataString());
        assertEquals("https://app.sample-site.example/bookmark", shadowOf(main).getLastLoadedUrl());
    }
}
