package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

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
 * The start (README): runs the app from its launcher intent, follows each screen it opens and writes
 * a picture of it to target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static final File SCREENS = new File("target/screens");

    public static void screenshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(from.getClass().getSimpleName() + " did not open " + type.getSimpleName() + ": " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syrorex.webapp");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        screenshot(splash, "1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SwingVariable.SPLASH_TIMEOUT));

        WebActivity web = follow(splash, WebActivity.class);
        screenshot(web, "2-web");
    }
}
