/*
 * Checks what Splash does on a start: the first-run flag, the launch activity record, the stored
 * install date, and the delayed hand-off to WebActivity with the push extras. launch builds Splash
 * from the package's launcher intent with optional extras. A second launch in the same test shows
 * what a later start looks like.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Extras are merged into the launcher intent, so Splash receives them as launch extras. A null
     * argument gives the plain launcher intent.
     */
    public static ActivityController<Splash> launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syrorex.webapp");
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(Splash.class, intent).setup();
    }

    @Test
    public void splashRemembersTheFirstStartAndOpensTheWebScreen() {
        // Static fields live on between tests, so the flag is set to false first. The assertion
        // that follows then shows that Splash itself set it.
        SwingVariable.IS_FIRST_RUN = false;
        ActivityController<Splash> splash = launch(new Intent().putExtra("push_data", "{\"title\":\"t\"}"));
        assertTrue(SwingVariable.IS_FIRST_RUN);
        assertEquals(splash.get(), SwingSingleton.getInstance().getLaunchActivity());
        String installDate = PreferenceManager.getDefaultSharedPreferences(splash.get()).getString("app_install_date", null);
        // The install date is stored as a decimal string that must parse to a positive long.
        assertTrue(Long.parseLong(installDate) > 0);
        assertFalse(splash.get().isFinishing());

        // Splash stays open until its timeout passes on the looper clock. Then it starts
        // WebActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SwingVariable.SPLASH_TIMEOUT));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The push_data extra is passed on to the web screen unchanged.
        assertEquals("{\"title\":\"t\"}", next.getStringExtra("push_data"));
        assertTrue(splash.get().isFinishing());

        // the second start in the same process keeps the stored date and is no first run
        launch(null);
        assertFalse(SwingVariable.IS_FIRST_RUN);
        assertEquals(installDate, PreferenceManager.getDefaultSharedPreferences(splash.get()).getString("app_install_date", null));
    }
}
