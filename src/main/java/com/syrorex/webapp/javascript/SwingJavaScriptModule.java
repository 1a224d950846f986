/*
 * Gives page scripts a set of app actions: popup, banner and PDF screens, a floating menu,
 * download-and-run, Facebook event logging, user login calls and push switching. Methods that
 * start screens or touch views post their work to the UI thread; the rest pass their arguments
 * straight to helpers on the calling thread. Results reach the page only as JavaScript evaluated
 * in the main web view, from WebActivity.onActivityResult or from the floating menu's click
 * listener.
 */
package com.syrorex.webapp.javascript;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.syrorex.lib.ui.control.webview.SwingWebViewControl;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.webapp.activity.BannerPopupActivity;
import com.syrorex.webapp.activity.FullScreenPopupActivity;
import com.syrorex.webapp.activity.PDFViewerActivity;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.javascript.facebook.FacebookEventHelper;
import com.syrorex.webapp.system.resource.SwingVariable;
import com.syrorex.webapp.system.utils.DownloadUtils;
import com.syrorex.webapp.view.FloatingMenuView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge to the app's own parts, registered on the web view as NAME. Calls arrive on a
 * background thread, so screens and views are started and touched on the UI thread.
 */
public class SwingJavaScriptModule {
    public static final String NAME = "SwingApp";

    public final WebActivity activity;

    public SwingJavaScriptModule(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the given activity with one string extra. A requestCode of zero or more starts it for
     * a result that returns to WebActivity.onActivityResult; -1 starts it plainly, as the banner
     * and PDF calls do.
     */
    public final void openScreen(final Class screen, final String extra, final String value, final int requestCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, screen).putExtra(extra, value);
                if (requestCode >= 0) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
            }
        });
    }

    @JavascriptInterface
    public void showBannerPopup(String optionsJson) {
        openScreen(BannerPopupActivity.class, "options", optionsJson, -1);
    }

    /**
     * The popup's result (action, index, dontShowAgain) goes to window.FullScreenPopup.onResult.
     */
    @JavascriptInterface
    public void showFullScreenPopup(String optionsJson) {
        openScreen(FullScreenPopupActivity.class, "options", optionsJson, WebActivity.FULL_SCREEN_POPUP_REQUEST);
    }

    @JavascriptInterface
    public void openPDFViewer(String optionsJson) {
        openScreen(PDFViewerActivity.class, "options", optionsJson, -1);
    }

    @JavascriptInterface
    public void openPDFUrl(String url) {
        openScreen(PDFViewerActivity.class, "url", url, -1);
    }

    /**
     * Adds the floating menu over the web view (once) and configures it; item taps go to
     * window.FloatingMenu.onItemClick(id, label, index).
     */
    @JavascriptInterface
    public void showFloatingMenu(final String configJson) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is created and added to webViewFrame only the first time. Later calls
                // reuse and reconfigure it, so repeated calls never stack menus.
                if (activity.floatingMenuView == null) {
                    activity.floatingMenuView = new FloatingMenuView(activity);
                    activity.floatingMenuView.setOnItemClickListener(new FloatingMenuView.OnItemClickListener() {
                        @Override
                        public void onItemClick(String id, String label, int index) {
                            // id and label are quoted as JSON strings so they become valid
                            // JavaScript string literals; index is written as a plain number.
                            activity.getMainWebView().evaluateJavascript("window.FloatingMenu && window.FloatingMenu.onItemClick("
                                    + JSONObject.quote(id) + "," + JSONObject.quote(label) + "," + index + ");", null);
                        }
                    });
                    activity.webViewFrame.addView(activity.floatingMenuView, SwingWebViewControl.COVER_SCREEN_PARAMS);
                }
                try {
                    // A malformed config is printed and ignored, so the menu keeps its earlier
                    // configuration and stays added.
                    activity.floatingMenuView.configure(new JSONObject(configJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A Facebook app event: the name alone, with a value, or with a value and a JSON list of
     * {name, value} parameters.
     */
    @JavascriptInterface
    public void writeFacebookLog(String logName, String value, String paramSet) {
        FacebookEventHelper helper = new FacebookEventHelper(activity);
        // A null value picks the name-only call. Double.valueOf throws NumberFormatException on a
        // value that is not a number, and that exception is not caught here.
        if (value == null) {
            helper.writeLog(logName);
        } else if (paramSet == null) {
            helper.writeLog(logName, Double.valueOf(value));
        } else {
            helper.writeLog(logName, Double.valueOf(value), paramSet);
        }
    }

    @JavascriptInterface
    public void downloadAndRun(final String url, final String filename) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The download helper is created on the UI thread with the activity as its
                // context.
                new DownloadUtils(activity).downloadAndRun(url, filename);
            }
        });
    }

    @JavascriptInterface
    public void makeUserToLogin(String userId, String userName, boolean isAutoLogin) {
        SwingCommonClient.makeUserToLogin(activity, userId, userName, isAutoLogin);
    }

    @JavascriptInterface
    public void makeUserToLoginWithGroup(String userId, String userName, String groupName, boolean isAutoLogin) {
        SwingCommonClient.makeUserToLoginWithGroup(activity, userId, userName, groupName, isAutoLogin);
    }

    @JavascriptInterface
    public void loginToUserWithGroup(String userId, String password, String groupName, boolean isAutoLogin) {
        // Unlike the two makeUserToLogin calls, this one also passes SwingVariable.APP_ID.
        SwingCommonClient.loginToUserWithGroup(activity, userId, password, groupName, SwingVariable.APP_ID, isAutoLogin);
    }

    @JavascriptInterface
    public void enablePush() {
        // Push switching is delegated to SwingVariable, with the activity as the context.
        SwingVariable.enablePush(activity);
    }

    @JavascriptInterface
    public void disablePush() {
        SwingVariable.disablePush(activity);
    }
}
