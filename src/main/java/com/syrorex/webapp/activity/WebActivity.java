/*
 * Hosts the app's main web page. onCreate wraps the main SwingWebView in a SwingWebViewControl,
 * hands four JavaScript bridges to it and builds the app menu and bottom toolbar from
 * SwingSingleton's init data. It then loads the chosen home URL and runs any push notification
 * carried by the launching intent. The chrome client calls back here to open and close a popup web
 * view, report progress and pass page events on. Results from the file chooser, permission prompts
 * and the full-screen popup come back through onActivityResult and onRequestPermissionsResult. A
 * local handle_intent broadcast loads a URL.
 */
package com.syrorex.webapp.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.syrorex.custom.CustomWebViewEventHandler;
import com.syrorex.lib.ui.control.webview.SwingWebChromeClient;
import com.syrorex.lib.ui.control.webview.SwingWebView;
import com.syrorex.lib.ui.control.webview.SwingWebViewChangeInterface;
import com.syrorex.lib.ui.control.webview.SwingWebViewControl;
import com.syrorex.lib.ui.control.webview.module.JavaScriptInterface;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.system.variable.Variable;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.adapter.AppMenuAdapter;
import com.syrorex.webapp.adapter.BottomToolbarAdapter;
import com.syrorex.webapp.datamember.DataMembers_Toolbar;
import com.syrorex.webapp.javascript.SpeechSynthesisJsInterface;
import com.syrorex.webapp.javascript.StepJsInterface;
import com.syrorex.webapp.javascript.SwingJavaScriptModule;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;
import com.syrorex.webapp.toolbar.BottomNavigationBehavior;
import com.syrorex.webapp.view.FloatingMenuView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web screen: the home page in the web-view control, page windows, bridges and the results the
 * chrome client waits for.
 */
public class WebActivity extends BaseMainActivity implements SwingWebViewChangeInterface, Myinterface {
    /**
     * Results returning to this activity are matched against these request codes.
     * SwingJavaScriptModule starts the full-screen popup with FULL_SCREEN_POPUP_REQUEST.
     */
    public static final int FILE_CHOOSER_REQUEST = 2;
    public static final int PERMISSION_REQUEST = 303;
    public static final int FULL_SCREEN_POPUP_REQUEST = 4;

    public FrameLayout webViewFrame;
    public ProgressBar progressBar;
    public SwingWebViewControl swingWebViewControl;
    public SwingWebView mainWebView;
    /**
     * The popup web view a page opened, or null when none is open. createPopupWindow closes any
     * existing popup first, so at most one exists.
     */
    public SwingWebView subWebView;
    public SpeechSynthesisJsInterface speechSynthesisJsInterface;
    public RecyclerView appMenuView;
    public AppMenuAdapter appMenuAdapter;
    public BottomNavigationView bottomNavigationView;
    public FloatingMenuView floatingMenuView;
    public CustomWebViewEventHandler customWebViewEventHandler;

    /**
     * Registered for local handle_intent broadcasts in onCreate and unregistered in onDestroy. It
     * passes the name extra to HandleIntent.
     */
    public BroadcastReceiver handleIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HandleIntent(intent.getStringExtra("name"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is stored in SwingSingleton, and the app id is copied into the library's
        // Variable, before any web view or bridge is created.
        SwingSingleton.getInstance().setWebActivity(this);
        Variable.APP_ID = SwingVariable.APP_ID;
        setContentView(R.layout.activity_web);
        webViewFrame = findViewById(R.id.webview_frame);
        progressBar = findViewById(R.id.web_progress_bar);
        customWebViewEventHandler = new CustomWebViewEventHandler(this);

        swingWebViewControl = new SwingWebViewControl(this);
        // The control initialises the main view and holds it. The control fills index 0 of
        // webViewFrame, so the popup web view and floating menu added later are drawn above it.
        mainWebView = new SwingWebView(this);
        swingWebViewControl.init(this, mainWebView);
        swingWebViewControl.addView(mainWebView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewFrame.addView(swingWebViewControl, 0, SwingWebViewControl.COVER_SCREEN_PARAMS);

        speechSynthesisJsInterface = new SpeechSynthesisJsInterface(this, mainWebView);
        // Each bridge is handed to the control under the name page scripts use for it.
        swingWebViewControl.addJavascriptInterface(speechSynthesisJsInterface, "SwingSpeechSynthesis");
        swingWebViewControl.addJavascriptInterface(new StepJsInterface(this, mainWebView), "SwingStep");
        swingWebViewControl.addJavascriptInterface(new JavaScriptInterface(this), JavaScriptInterface.NAME);
        swingWebViewControl.addJavascriptInterface(new SwingJavaScriptModule(this), SwingJavaScriptModule.NAME);

        // Both use the init data that Splash loaded into SwingSingleton. The toolbar setup also
        // puts a scroll listener on mainWebView, so mainWebView must already exist.
        setupAppMenu();
        setupBottomToolbar();

        LocalBroadcastManager.getInstance(this).registerReceiver(handleIntentReceiver, new IntentFilter("handle_intent"));

        // An INIT_LOAD_URL wins. Otherwise the first run loads WEBVIEW_FIRST_RUN_SRC and later
        // runs load WEBVIEW_LOAD_SRC. The same URL becomes the control's home URL.
        String homeUrl;
        if (SwingVariable.INIT_LOAD_URL != null) {
            homeUrl = SwingVariable.INIT_LOAD_URL;
        } else if (SwingVariable.IS_FIRST_RUN) {
            homeUrl = SwingVariable.WEBVIEW_FIRST_RUN_SRC;
        } else {
            homeUrl = SwingVariable.WEBVIEW_LOAD_SRC;
        }
        swingWebViewControl.setHomeUrl(homeUrl);
        mainWebView.loadUrl(homeUrl);

        // A push_data extra forwarded by Splash is acted on after the page has started loading.
        runPushData(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent, which may carry another
        // push_data extra.
        setIntent(intent);
        runPushData(intent);
    }

    public final void runPushData(Intent intent) {
        String pushData = intent.getStringExtra("push_data");
        // The JSON string becomes a flat string map, with null values dropped, before
        // SwingCommonClient acts on it. A malformed payload is printed and skipped.
        if (pushData == null) return;
        try {
            SwingCommonClient.runPushNotification(SwingUtils.convertOnsToModel(new JSONObject(pushData)), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app menu over the page, from the menu tree in SwingSingleton's init data.
     */
    public final void setupAppMenu() {
        appMenuView = findViewById(R.id.menu_recyclerview);
        appMenuAdapter = new AppMenuAdapter(this, new ArrayList());
        appMenuView.setLayoutManager(new LinearLayoutManager(this));
        appMenuView.setAdapter(appMenuAdapter);
        appMenuAdapter.setDataByString(SwingSingleton.getInstance().getInitData());
        // The menu background colour goes through Color.parseColor, which throws
        // IllegalArgumentException on a colour string it cannot read.
        if (SwingVariable.ADV_BACKGROUND_COLOR_MENU != null) {
            appMenuView.setBackgroundColor(Color.parseColor(SwingVariable.ADV_BACKGROUND_COLOR_MENU));
        }
    }

    /**
     * The bottom toolbar's buttons from the init data; it hides while the page scrolls down when
     * IS_AUTOHIDE_TOOLBAR, and is not shown at all while IS_HIDE_TOOLBAR.
     */
    public final void setupBottomToolbar() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // With IS_HIDE_TOOLBAR set, the bar is gone and the method returns before reading any
        // buttons or adding the scroll listener.
        if (SwingVariable.IS_HIDE_TOOLBAR) {
            bottomNavigationView.setVisibility(View.GONE);
            return;
        }
        List buttons = new ArrayList();
        JSONObject initData = SwingSingleton.getInstance().getInitData();
        JSONArray toolbar = initData != null ? initData.optJSONArray("toolbar") : null;
        // The loop condition also covers missing init data or a missing toolbar array, which give
        // an empty button list. A button's image is null when the JSON value is null or absent; a
        // missing link becomes an empty string.
        for (int i = 0; toolbar != null && i < toolbar.length(); i++) {
            JSONObject button = toolbar.optJSONObject(i);
            DataMembers_Toolbar item = new DataMembers_Toolbar();
            item.imgurl = button.isNull("image") ? null : button.optString("image");
            item.value = button.optString("link");
            buttons.add(item);
        }
        RecyclerView toolbarView = findViewById(R.id.bottom_toolbar_recyclerview);
        toolbarView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        toolbarView.setAdapter(new BottomToolbarAdapter(this, buttons));
        if (SwingVariable.ADV_BACKGROUND_COLOR_TOOLBAR != null) {
            bottomNavigationView.setBackgroundColor(Color.parseColor(SwingVariable.ADV_BACKGROUND_COLOR_TOOLBAR));
        }
        if (SwingVariable.IS_AUTOHIDE_TOOLBAR) {
            final BottomNavigationBehavior behavior = new BottomNavigationBehavior();
            ((CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams()).setBehavior(behavior);
            // a WebView sends no nested scrolls: its own vertical scrolling moves the bar
            mainWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Scrolling down hides the bar, scrolling up shows it, and an unchanged
                    // scrollY leaves it as it is. For example, scrollY going from 120 to 180 hides
                    // it, and 180 back to 120 shows it.
                    if (scrollY > oldScrollY) {
                        behavior.hideBottomNavigationView(bottomNavigationView);
                    } else if (scrollY < oldScrollY) {
                        behavior.showBottomNavigationView(bottomNavigationView);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_app_menu) {
            appMenuView.setVisibility(appMenuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.action_add_bookmark) {
            addBookmark();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, Settings2.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Appends the current page to the three lists Bookmarks reads: links, title and webhost.
     */
    public void addBookmark() {
        // A page with no URL yet is not bookmarked.
        String url = mainWebView.getUrl();
        if (url == null) return;
        String title = mainWebView.getTitle();
        SharedPreferences pref = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The three lists are appended in step, so one index in links, title and webhost describes
        // one bookmark. A missing title is stored as an empty string, which keeps the lists
        // aligned.
        appendToList(pref, editor, "links", url);
        appendToList(pref, editor, "title", title != null ? title : "");
        appendToList(pref, editor, "webhost", Uri.parse(url).getHost());
        editor.apply();
        Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the JSON array stored under key, or an empty array if there is none, adds the value
     * and puts the whole array back into the shared editor. Nothing is saved until the caller
     * applies the editor. Example: ["a"] plus "b" becomes ["a","b"].
     */
    public static void appendToList(SharedPreferences pref, SharedPreferences.Editor editor, String key, String value) {
        ArrayList<String> list = new Gson().fromJson(pref.getString(key, "[]"), new TypeToken<ArrayList<String>>(){}.getType());
        list.add(value);
        editor.putString(key, new Gson().toJson(list));
    }

    public SwingWebView getMainWebView() {
        return mainWebView;
    }

    /**
     * Loads the URL in the main web view; one marked #target=_system or #target=_blank opens outside
     * the app.
     */
    public void HandleIntent(String url) {
        if (url == null) return;
        // The marker can appear anywhere in the URL. A URL ending in #target=_system goes to
        // whatever app handles it; if none exists, the exception is printed and nothing loads.
        if (url.indexOf("#target=_system") >= 0 || url.indexOf("#target=_blank") >= 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                System.out.println(e);
            }
            return;
        }
        mainWebView.loadUrl(url);
    }

    @Override
    public void createPopupWindow(WebView view, boolean dialog, Message msg) {
        if (subWebView != null) {
            closeSubWebView(subWebView);
        }
        subWebView = new SwingWebView(this, true);
        subWebView.setWebChromeClient(swingWebViewControl.getSwingWebChromeClient());
        subWebView.setWebViewClient(swingWebViewControl.getSwingWebClient());
        webViewFrame.addView(subWebView, SwingWebViewControl.COVER_SCREEN_PARAMS);
        // The popup shares the control's chrome and web clients, so its events come back here as
        // the main view's do. Passing it back through the WebViewTransport and sending msg makes
        // WebView load the opened window into it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(subWebView);
        msg.sendToTarget();
    }

    @Override
    public void closeSubWebView(WebView view) {
        // Only the current popup is removed. Any other view, the main one or null is ignored.
        if (view == null || view != subWebView) return;
        webViewFrame.removeView(subWebView);
        subWebView.destroy();
        subWebView = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // When IS_SHOW_PROGRESS_BAR is off, the bar is never updated. Otherwise it shows while
        // progress is below 100 and hides at 100.
        if (!SwingVariable.IS_SHOW_PROGRESS_BAR) return;
        progressBar.setProgress(newProgress);
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void webViewChange(View view, String url, String eventName) {
    }

    @Override
    public ResultModel webViewEvent(View webview, HashMap parameter, String eventName) {
        return customWebViewEventHandler.webViewEvent(webview, parameter, eventName);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup, then steps back through the main view's history, and
        // leaves the screen only when neither applies.
        if (subWebView != null) {
            closeSubWebView(subWebView);
        } else if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The full-screen popup's result goes to the page; the file chooser's answer is the picked files,
     * or the photo the camera saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FULL_SCREEN_POPUP_REQUEST && data != null) {
            // Example: action "ok", index 2 and dontShowAgain true give
            // {"action":"ok","index":2,"dontShowAgain":true}. A missing action is quoted as an
            // empty string, a missing index becomes -1 and a missing flag false.
            String result = "{\"action\":" + JSONObject.quote(data.getStringExtra("action"))
                    + ",\"index\":" + data.getIntExtra("index", -1)
                    + ",\"dontShowAgain\":" + data.getBooleanExtra("dontShowAgain", false) + "}";
            mainWebView.evaluateJavascript("window.FullScreenPopup && window.FullScreenPopup.onResult(" + result + ");", null);
        }
        // From here on only the file chooser's result matters. The callback comes from the chrome
        // client the control returns for this result.
        if (requestCode != FILE_CHOOSER_REQUEST) return;
        SwingWebChromeClient chromeClient = swingWebViewControl.getCurrentWebChromeClientForResult();
        ValueCallback callback = chromeClient.getFilePathCallbackLollipop();
        if (callback == null) return;
        Uri[] results = null;
        // Results are chosen in order: several picked files from the clip data, then a single data
        // URI, then the camera image URI the control kept. A cancelled chooser, or none of these,
        // gives null.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                results = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (swingWebViewControl.getCameraImageUri() != null) {
                results = new Uri[]{swingWebViewControl.getCameraImageUri()};
            }
        }
        // The callback is answered even with null, and is then cleared on the chrome client.
        callback.onReceiveValue(results);
        chromeClient.setFilePathCallbackLollipop(null);
    }

    /**
     * The user's answer to the permissions the chrome client asked for goes back to the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // A pending permission callback interface takes priority. It is cleared before it runs, so
        // it fires once, and any web permission request is left for a later result.
        if (SwingWebChromeClient.permissionCallBackInterface != null) {
            SwingWebChromeClient.PermissionCallBackInterface fileChooser = SwingWebChromeClient.permissionCallBackInterface;
            SwingWebChromeClient.permissionCallBackInterface = null;
            fileChooser.doResult(requestCode, permissions, grantResults);
            return;
        }
        // The permission counts as granted only when there is at least one result and every result
        // is granted. An empty array, as after an interrupted prompt, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The pending request is cleared before it is answered. A WebView PermissionRequest gets
        // all the resources it asked for, or a denial. A geolocation request, stored as a map
        // holding callback and origin, gets the answer with retain set to false.
        Object request = SwingWebChromeClient.currentPermissionRequest;
        SwingWebChromeClient.currentPermissionRequest = null;
        if (request instanceof PermissionRequest) {
            PermissionRequest permissionRequest = (PermissionRequest) request;
            if (granted) {
                permissionRequest.grant(permissionRequest.getResources());
            } else {
                permissionRequest.deny();
            }
        } else if (request instanceof Map) {
            Map location = (Map) request;
            ((GeolocationPermissions.Callback) location.get("callback")).invoke((String) location.get("origin"), granted, false);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the speech bridge shut down before the superclass
        // destroys the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(handleIntentReceiver);
        speechSynthesisJsInterface.destroy();
        super.onDestroy();
    }
}
