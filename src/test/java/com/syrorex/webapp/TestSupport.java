package com.syrorex.webapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrorex.webapp.activity.WebActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * What several tests share: the web screen over one external storage folder (the app's FileProvider
 * keeps the roots it first saw, and on a device the public folders lie inside external storage),
 * waiting for work on other threads, and a list's laid-out rows.
 */
public class TestSupport {
    public static final File ROOT = new File("target/test-storage").getAbsoluteFile();

    public static WebActivity webActivity() {
        // Both storage roots are set to one absolute folder before the activity is built, since
        // the FileProvider keeps the first roots it sees.
        ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(ROOT.toPath());
        return WebScreenTest.webActivity(null);
    }

    /**
     * Polls up to 500 times with 10 ms apart, about 5 s, running main-looper work between checks
     * so results posted back are delivered. It fails if still not done.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Lays out the list at 1000 x 2000 px itself so rows exist; a position not laid out gives
     * null.
     */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }
}
