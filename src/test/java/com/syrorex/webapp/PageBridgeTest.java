/*
 * Drives the JavaScript bridge that the web screen registers, the way a page would, and checks
 * what each call does. Each call runs through fromPage: the bridge method runs on a worker thread,
 * then the main looper drains so UI work the bridge posted has happened before the assertions. The
 * checks cover which screen is opened and with what extras, that each screen reads its options,
 * and that results and taps come back to the page as script evaluated in the main web view. The
 * last tests cover Facebook event logging, downloads, the push switch and user login against a
 * stub server.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.syrorex.stub.BuilderServer;
import com.syrorex.webapp.activity.BannerPopupActivity;
import com.syrorex.webapp.activity.FullScreenPopupActivity;
import com.syrorex.webapp.activity.PDFViewerActivity;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.javascript.SwingJavaScriptModule;
import com.syrorex.webapp.system.resource.SwingVariable;
import com.syrorex.webapp.view.FloatingMenuView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own web screen.
     */
    public WebActivity web = TestSupport.webActivity();
    /**
     * The bridge object the screen registered under SwingJavaScriptModule.NAME, so calls reach the
     * same instance the page would use.
     */
    public SwingJavaScriptModule page = (SwingJavaScriptModule) web.swingWebViewControl.getJavascriptInterface(SwingJavaScriptModule.NAME);

    /** Bridge calls come on the web view's own thread, not the UI thread. */
    public static void fromPage(Runnable call) throws InterruptedException {
        // join() makes sure the bridge call has returned before the looper is drained. Without it,
        // work the call posts could land after idle() and the assertions would run too early.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String pageScript() {
        // Callbacks to the page arrive as evaluated script, so the last one shows what the page
        // was told.
        return shadowOf(web.getMainWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void theBannerAndPdfScreensOpenWithThePageOptions() throws Exception {
        fromPage(() -> page.showBannerPopup("{\"images\":[\"https://app.sample-site.example/a.png\"]}"));
        Intent banner = shadowOf(web).getNextStartedActivity();
        // The options JSON travels unchanged as the "options" extra, and the banner screen builds
        // one pager page per image.
        assertEquals(BannerPopupActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("{\"images\":[\"https://app.sample-site.example/a.png\"]}", banner.getStringExtra("options"));
        assertEquals(1, Robolectric.buildActivity(BannerPopupActivity.class, banner).setup().get().viewPager.getAdapter().getCount());
        // a colour the platform cannot read shows the default
        BannerPopupActivity shortColour = Robolectric.buildActivity(BannerPopupActivity.class,
                new Intent().putExtra("options", "{\"images\":[\"a.png\"],\"backgroundColor\":\"#FFF\"}")).setup().get();
        // The three-digit form is not read by the platform's colour parser, so the container keeps
        // its white default.
        assertEquals(Color.WHITE, ((GradientDrawable) shortColour.bannerContainer.getBackground()).getColor().getDefaultColor());

        fromPage(() -> page.openPDFViewer("{\"url\":\"https://app.sample-site.example/a.pdf\",\"title\":\"Menu\"}"));
        Intent pdf = shadowOf(web).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), pdf.getComponent().getClassName());
        // Only create() is run: the title is read from the options before any later lifecycle
        // step.
        assertEquals("Menu", Robolectric.buildActivity(PDFViewerActivity.class, pdf).create().get().title);

        fromPage(() -> page.openPDFUrl("https://app.sample-site.example/b.pdf"));
        // The plain URL variant passes the address as its own "url" extra rather than inside an
        // options object.
        assertEquals("https://app.sample-site.example/b.pdf", shadowOf(web).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theFullScreenPopupResultReachesThePage() throws Exception {
        fromPage(() -> page.showFullScreenPopup("{\"id\":\"tour\",\"type\":\"notice\",\"accentColor\":\"#0F0\",\"backgroundColor\":\"#000\",\"showDontShowAgain\":true,\"pages\":[{\"title\":\"Hi\"}]}"));
        ShadowActivity.IntentForResult opened = shadowOf(web).getNextStartedActivityForResult();
        // The popup is started for a result, so its outcome can come back through the web screen's
        // result handling under this request code.
        assertEquals(WebActivity.FULL_SCREEN_POPUP_REQUEST, opened.requestCode);

        FullScreenPopupActivity popup = Robolectric.buildActivity(FullScreenPopupActivity.class, opened.intent).setup().get();
        popup.dontShowAgainCheckbox.setChecked(true);
        popup.actionButton.performClick();
        assertTrue(popup.isFinishing());
        // Robolectric does not route the result by itself, so it is handed back to the web screen
        // here.
        shadowOf(web).receiveResult(opened.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // With a single page, the action button completes the popup: action "complete", index 0
        // for the first page, and the ticked checkbox reported as dontShowAgain.
        assertEquals("window.FullScreenPopup && window.FullScreenPopup.onResult({\"action\":\"complete\",\"index\":0,\"dontShowAgain\":true});", pageScript());
    }

    @Test
    public void screensWithNothingToShowCloseAndBackReportsThePage() {
        // An empty image list and PDF options with no url both leave nothing to show, so each
        // screen finishes during setup.
        assertTrue(Robolectric.buildActivity(BannerPopupActivity.class, new Intent().putExtra("options", "{\"images\":[]}")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PDFViewerActivity.class, new Intent().putExtra("options", "{\"title\":\"x\",\"backgroundColor\":\"#FFF\"}")).setup().get().isFinishing());

        FullScreenPopupActivity popup = Robolectric.buildActivity(FullScreenPopupActivity.class,
                new Intent().putExtra("options", "{\"pages\":[{\"title\":\"1\"},{\"title\":\"2\"}]}")).setup().get();
        popup.actionButton.performClick();
        // With two pages, the first action click moves on to page two instead of finishing.
        assertFalse(popup.isFinishing());
        popup.onBackPressed();
        assertEquals("back", shadowOf(popup).getResultIntent().getStringExtra("action"));
        // Back reports the page it was on: index 1 is the second page, reached by the earlier
        // click.
        assertEquals(1, shadowOf(popup).getResultIntent().getIntExtra("index", -1));
    }

    public static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point. The second press comes 50 ms after the first
        // release, well inside the platform's default double-tap timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void thePdfViewZoomsInAndOutAroundItsContent() {
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, new Intent().putExtra("options", "{}")).setup().get();
        PDFViewerActivity.ZoomableScrollView view = viewer.pdfView;
        // still downloading: no pages, and zooming leaves the view where it is
        doubleTap(view);
        // Before any page is set, a double tap zooms to 2.5x and leaves translateY at 0.
        assertEquals(2.5f, view.scale, 0);
        assertEquals(0f, view.translateY, 0);

        // zoomed in and scrolled, zooming out keeps the same content at the top
        Bitmap page = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
        view.setPages(Arrays.asList(page, page, page));
        // Three 1000-pixel pages give content to scroll. At 2.5x, a translateY of -1000 puts
        // content y 1000 / 2.5 = 400 at the top.
        view.translateY = -1000;
        doubleTap(view);
        assertEquals(1f, view.scale, 0);
        // Back at 1x, the same content y 400 stays at the top, so translateY = -1000 / 2.5 = -400.
        assertEquals(-400f, view.translateY, 0.01f);
    }

    @Test
    public void theFloatingMenuIsAddedOverThePageAndItsTapsReachThePage() throws Exception {
        fromPage(() -> page.showFloatingMenu("{\"position\":\"bottomLeft\",\"items\":[{\"id\":\"home\",\"label\":\"Home\"},{\"id\":\"share\",\"label\":\"Share\"}]}"));
        // The menu is added as a child of the frame that holds the web view, so it sits over the
        // page.
        assertSame(web.webViewFrame, web.floatingMenuView.getParent());
        assertEquals("bottomLeft", web.floatingMenuView.position);
        ViewGroup items = web.floatingMenuView.menuContainer;
        assertEquals(2, items.getChildCount());

        items.getChildAt(1).performClick();
        // A tap reports the item's id, label and zero-based index: the second item gives "share",
        // "Share", 1.
        assertEquals("window.FloatingMenu && window.FloatingMenu.onItemClick(\"share\",\"Share\",1);", pageScript());

        // configuring again keeps the one menu
        fromPage(() -> page.showFloatingMenu("{\"items\":[{\"id\":\"top\"}]}"));
        assertEquals(1, web.floatingMenuView.menuContainer.getChildCount());
        int menus = 0;
        // Counts FloatingMenuView children of the frame to show that a second configuration
        // replaces the items rather than adding another menu.
        for (int i = 0; i < web.webViewFrame.getChildCount(); i++) {
            menus += web.webViewFrame.getChildAt(i) instanceof FloatingMenuView ? 1 : 0;
        }
        assertEquals(1, menus);
    }

    @Test
    public void facebookEventsAreLogged() throws Exception {
        // the host's part on a device: Facebook's init provider starts the SDK, which reads the
        // app's ids from the manifest
        FacebookSdk.sdkInitialize(web.getApplicationContext());
        // Debug mode plus the APP_EVENTS logging behaviour makes the SDK write app events to the
        // log, where ShadowLog can see them.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        fromPage(() -> page.writeFacebookLog("Purchased", "9.5", "[{\"name\":\"item\",\"value\":\"book\"}]"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The flags are ORed across every log entry, so one entry that names both the event
            // and the parameter value is enough.
            logged |= item.msg.contains("Purchased") && item.msg.contains("book");
        }
        assertTrue(logged);
    }

    @Test
    public void downloadsPushSwitchAndUsersGoThroughTheApp() throws Exception {
        fromPage(() -> page.downloadAndRun("https://app.sample-site.example/app.apk", "app.apk"));
        // The shadow DownloadManager counts enqueued requests: the bridge call queues one
        // download.
        assertEquals(1, shadowOf((DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        fromPage(() -> page.disablePush());
        assertFalse(SwingVariable.IS_NOTIFICATION_SETTING);
        assertEquals("disabled", PreferenceManager.getDefaultSharedPreferences(web).getString("Notification_switch_data", null));
        fromPage(() -> page.enablePush());
        // The test ends with push enabled again, so the shared static flag is true for later
        // tests.
        assertTrue(SwingVariable.IS_NOTIFICATION_SETTING);

        BuilderServer server = new BuilderServer();
        String given = SwingVariable.SERVER_BASE_URL;
        // The base URL is a shared static. It is saved, pointed at the stub, and restored in
        // finally, so a failure here cannot leave other tests talking to a stopped server.
        SwingVariable.SERVER_BASE_URL = server.baseUrl();
        try {
            fromPage(() -> page.makeUserToLoginWithGroup("erin", "Erin", "staff", true));
            // Login runs asynchronously, so each step waits until the stored user id changes
            // before going on.
            TestSupport.waitFor(() -> "erin".equals(PreferenceManager.getDefaultSharedPreferences(web).getString("user_id", null)));
            // The stub keeps the group sent with the join, which shows the group reached the
            // server.
            assertEquals("staff", server.users.get("erin").getString("group"));
            fromPage(() -> page.makeUserToLogin("frank", "Frank", true));
            TestSupport.waitFor(() -> "frank".equals(PreferenceManager.getDefaultSharedPreferences(web).getString("user_id", null)));
            fromPage(() -> page.loginToUserWithGroup("erin", "@wd", "staff", true));
            TestSupport.waitFor(() -> "erin".equals(PreferenceManager.getDefaultSharedPreferences(web).getString("user_id", null)));
        } finally {
            server.stop();
            SwingVariable.SERVER_BASE_URL = given;
        }
    }
}
