/*
 * Drives the app screen by screen inside Robolectric and saves a PNG of each screen. screenshot
 * lays out and draws an activity's window at the display size. follow turns the intent an activity
 * last started into the next fully set-up activity. start chains these steps from the launcher
 * intent to the notification list. The BuilderServer URL goes into SwingVariable.SERVER_BASE_URL
 * before the first activity is built.
 */
package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.syrorex.stub.BuilderServer;
import com.syrorex.webapp.activity.NotificationList;
import com.syrorex.webapp.activity.Settings2;
import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the builder's server stand-in, runs the app from its launcher intent,
 * follows it to the web screen, its app menu, settings and notification list, and writes a picture
 * of each screen to target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * This path is relative to the working directory of the run, and screenshot creates the folder
     * when it is missing.
     */
    public static final File SCREENS = new File("target/screens");

    public static void screenshot(Activity activity, String name) throws IOException {
        // Pending main-looper work runs first, so posted view changes show in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly the display size, so draw has
        // real sizes. For example, a 1080 by 1920 display gives a 1080 by 1920 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        // Under the class's NATIVE graphics mode, drawing produces real pixels in the bitmap.
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns. The check fails when nothing was
        // started, or when the started intent names another class.
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(from.getClass().getSimpleName() + " did not open " + type.getSimpleName() + ": " + next);
        }
        // The activity is built from the started intent itself, so it sees the same extras, and
        // setup runs it through to resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void start() throws Exception {
        BuilderServer server = new BuilderServer();
        SwingVariable.SERVER_BASE_URL = server.baseUrl();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syrorex.webapp");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        screenshot(splash, "1-splash");
        // Moving the main-looper clock on by the splash timeout runs the splash's delayed opening
        // of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SwingVariable.SPLASH_TIMEOUT));

        WebActivity web = follow(splash, WebActivity.class);
        screenshot(web, "2-web");
        // Clicking the item shows the app menu on the web screen without leaving it. The settings
        // click below is what starts Settings2.
        shadowOf(web).clickMenuItem(R.id.action_app_menu);
        screenshot(web, "3-app-menu");

        shadowOf(web).clickMenuItem(R.id.action_settings);
        Settings2 settings = follow(web, Settings2.class);
        screenshot(settings, "4-settings");

        settings.settings_notification_list_item.performClick();
        NotificationList list = follow(settings, NotificationList.class);
        // The list fills from the server reply, so waitFor polls up to about five seconds, idling
        // the main looper between checks.
        TestSupport.waitFor(() -> !list.Arraydatalist.isEmpty());
        screenshot(list, "5-notification-list");
        server.stop();
    }
}
