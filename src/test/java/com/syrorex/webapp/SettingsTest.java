/*
 * Checks the settings screen: its version text, the push switch and what it stores, the rows that
 * open other screens, the hidden app info reached by a third tap and copied by a long press, and
 * how the settings data chooses which rows show. The settings data and the push flag are shared
 * statics, so restore resets both after each test. findText searches a view tree for text and is
 * also used by the server tests to read dialogs.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.syrorex.webapp.activity.Bookmarks;
import com.syrorex.webapp.activity.NotificationList;
import com.syrorex.webapp.activity.Settings2;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void restore() {
        // The statics outlive each activity, so without this reset one test's data or switch state
        // would carry into the next.
        SwingVariable.JSON_SETTING_SCREEN_DATA = "";
        SwingVariable.IS_NOTIFICATION_SETTING = true;
    }

    /**
     * Depth-first search that returns the first TextView whose text contains part, or null when
     * none does. The view itself is checked before its children.
     */
    public static TextView findText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsVersionSwitchesPushAndOpensItsRows() {
        Settings2 settings = Robolectric.buildActivity(Settings2.class).setup().get();
        assertEquals("Version 1.0", settings.version_text.getText().toString());
        // The switch starts checked because the push flag is true, which restore guarantees
        // between tests.
        assertTrue(settings.notification_settings_switch.isChecked());

        // Turning the switch off clears the static flag and stores "disabled" under the switch
        // key.
        settings.notification_settings_switch.performClick();
        assertFalse(SwingVariable.IS_NOTIFICATION_SETTING);
        assertEquals("disabled", PreferenceManager.getDefaultSharedPreferences(settings).getString("Notification_switch_data", null));

        settings.settings_notification_list_item.performClick();
        assertEquals(NotificationList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.settings_bookmark_item_layout.performClick();
        assertEquals(Bookmarks.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // a link handed on after the screen is gone reaches it no more
        ActivityController<Settings2> closed = Robolectric.buildActivity(Settings2.class).setup().destroy();
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("handle_intent"));
        // LocalBroadcastManager delivers through the main looper, so it is drained before the
        // screens are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(closed.get().isFinishing());
        // The live screen finishes on the broadcast. The destroyed one does not, because it no
        // longer receives it.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theThirdTapShowsTheAppInfoAndALongPressCopiesIt() {
        Settings2 settings = Robolectric.buildActivity(Settings2.class).setup().get();
        settings.appinfo_text.performClick();
        settings.appinfo_text.performClick();
        // Two taps show nothing; the dialog appears only on the third.
        assertNull(ShadowDialog.getLatestDialog());
        settings.appinfo_text.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView info = findText(dialog.getWindow().getDecorView(), "APP ID:" + SwingVariable.APP_ID);
        // The info text carries both the app id and the package name.
        assertTrue(info.getText().toString().contains("ANDROID_PACKAGE_NAME:com.syrorex.webapp"));

        info.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press copies the whole info text unchanged to the clipboard.
        assertEquals(info.getText().toString(), clipboard.getText().toString());
    }

    @Test
    public void theSettingsDataChoosesTheRows() {
        SwingVariable.JSON_SETTING_SCREEN_DATA = "{\"notification_list\":false,\"app_info\":false}";
        Settings2 settings = Robolectric.buildActivity(Settings2.class).setup().get();
        // A false entry hides only its own row. The app info text is hidden by hiding its parent.
        assertEquals(View.GONE, settings.settings_notification_list_item.getVisibility());
        assertEquals(View.GONE, ((View) settings.appinfo_text.getParent()).getVisibility());
        // Rows not named in the data stay visible.
        assertEquals(View.VISIBLE, settings.settings_bookmark_item_layout.getVisibility());
        assertEquals(View.VISIBLE, ((View) settings.notification_settings_switch.getParent()).getVisibility());

        // data that does not parse shows every row
        SwingVariable.JSON_SETTING_SCREEN_DATA = "{notification_list";
        // The rows are chosen when the screen is set up, so a new activity is built to read the
        // changed data.
        settings = Robolectric.buildActivity(Settings2.class).setup().get();
        assertEquals(View.VISIBLE, settings.settings_notification_list_item.getVisibility());
        assertEquals(View.VISIBLE, ((View) settings.appinfo_text.getParent()).getVisibility());
    }
}
