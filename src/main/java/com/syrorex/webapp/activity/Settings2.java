/*
 * Runs the settings screen: it shows or hides menu rows from a JSON configuration string, opens
 * the notification list, bookmark and login screens from row taps, and stores the notification
 * switch state. onCreate wires everything up. It registers a local broadcast receiver that closes
 * the screen on "handle_intent", attaches the click listeners, fills in the version text, applies
 * the JSON visibility, and then sets the switch before adding its listener. If the static
 * applychanges flag is true at resume, the screen is rebuilt and the flag is cleared. Tapping the
 * app info text three or more times opens a dialog of device and configuration details, and a long
 * press copies them.
 */
package com.syrorex.webapp.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onesignal.OneSignal;
import com.syrorex.webapp.R;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Settings2 extends AppCompatActivity {
    public TextView appinfo_text;
    public TextView version_text;
    /**
     * Counts taps on the app info text. It goes back to zero only in onCreate, so every tap from
     * the third onward opens the dialog again.
     */
    public int appInfoClickCount = 0;
    public SwitchCompat notification_settings_switch;
    public LinearLayout settings_notification_list_item;
    public LinearLayout settings_bookmark_item_layout;
    /**
     * Static, so one value is shared by all instances of this activity; onResume reads it and
     * clears it.
     */
    public static boolean applychanges = false;
    /**
     * Kept in a field so onDestroy can unregister the same receiver instance that onCreate
     * registered.
     */
    public BroadcastReceiver mMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCompat's default night mode applies to the whole process, so this forces light mode
        // beyond this screen as well.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag draws dark status bar icons; the version check keeps it to
            // API 23 and up, where the flag exists.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.settings_layout);
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered here and unregistered in onDestroy, so each instance listens only while it
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("handle_intent"));

        settings_notification_list_item = findViewById(R.id.settings_notification_list);
        settings_notification_list_item.setOnClickListener(itemClick);

        settings_bookmark_item_layout = findViewById(R.id.settings_bookmarks_item);
        settings_bookmark_item_layout.setOnClickListener(itemClick);

        findViewById(R.id.settings_login_button).setOnClickListener(itemClick);

        version_text = findViewById(R.id.version_textview);
        appinfo_text = findViewById(R.id.appinfo_textview);
        // Set to zero here so a recreated screen starts counting taps from scratch.
        appInfoClickCount = 0;
        // Shows a diagnostic info dialog from the third tap on
        appinfo_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appInfoClickCount++;
                // For example, taps one and two return early, and tap three builds and shows the
                // dialog.
                if (appInfoClickCount < 3) return;

                PackageInfo packageInfo = null;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // The lookup is for this app's own package; the checked exception is wrapped
                    // so the click handler can throw it.
                    throw new RuntimeException(e);
                }
                long installTime = packageInfo.firstInstallTime;
                // firstInstallTime is in milliseconds since the epoch. The formatter uses the
                // device's default time zone, so the result is local wall-clock time.
                String firstInstallDateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(installTime));

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Returns null when the key was never stored, and string concatenation then prints
                // it as "null".
                String storedInstallDateStr = sharedPref.getString("app_install_date", null);

                String systemTimeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());

                Locale currentLocale = Locale.getDefault();
                TimeZone timeZone = TimeZone.getDefault();
                String timeZoneId = timeZone.getID();

                // The message is built as one "KEY:value" line per entry and shown as plain text.
                String msg = "";
                msg += "DEVICE TOKEN:" + SwingSingleton.getInstance().getDeviceToken() + "\n";
                msg += "APP ID:" + SwingVariable.APP_ID + "\n";
                msg += "ANDROID_ID:" + SwingVariable.ANDROID_ID + "\n";
                msg += "ANDROID_PACKAGE_NAME:" + SwingVariable.ANDROID_PACKAGE_NAME + "\n";
                msg += "WEBVIEW_FIRST_RUN_SRC:" + SwingVariable.WEBVIEW_FIRST_RUN_SRC + "\n";
                msg += "WEBVIEW_LOAD_SRC:" + SwingVariable.WEBVIEW_LOAD_SRC + "\n";
                msg += "IS_PERMERNENT:" + SwingVariable.IS_PERMERNENT + "\n";
                msg += "IS_WEBVIEW_ONLY:" + SwingVariable.IS_WEBVIEW_ONLY + "\n";
                msg += "PRODUCT_TYPE:T\n";
                msg += "CERTIFICATE_SHA1:" + SwingVariable.CERTIFICATE_SHA1 + "\n";
                // Labelled VERSION_CODE, but the value is the platform API level (SDK_INT), not
                // the app's version code.
                msg += "VERSION_CODE:" + Build.VERSION.SDK_INT + "\n";
                msg += "VERSION_RELEASE:" + Build.VERSION.RELEASE + "\n";
                msg += "MANUFACTURER:" + Build.MANUFACTURER + "\n";
                msg += "MODEL:" + Build.MODEL + "\n";
                msg += "IS_FIRST_RUN:" + String.valueOf(SwingVariable.IS_FIRST_RUN) + "\n";
                msg += "FIRST INSTALL TIME:" + firstInstallDateStr + "\n";
                msg += "STORED INSTALL TIME:" + storedInstallDateStr + "\n";
                msg += "SYSTEM TIME:" + systemTimeStr + "\n";
                msg += "CURRENT LOCALE:" + currentLocale.getDisplayName() + " (" + currentLocale + ")\n";
                msg += "TIME ZONE:" + timeZoneId + "\n";

                TextView showText = new TextView(Settings2.this);
                showText.setText(msg);
                // Padding values are raw pixels, not dp.
                showText.setPadding(50, 50, 50, 50);

                showText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ClipboardManager clipboardManager = (ClipboardManager) Settings2.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The long-pressed view is showText itself, so the whole diagnostic
                        // message is copied.
                        clipboardManager.setText(((TextView)view).getText());
                        Toast.makeText(view.getContext(), "Text in clipboard", Toast.LENGTH_SHORT).show();
                        // Returning true consumes the long press so no further handling runs.
                        return true;
                    }
                });

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Settings2.this);
                builder.setView(showText);
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("");
                // Cancelable lets the user dismiss the dialog with back or an outside tap.
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        });

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionString = packageInfo.versionName;
        // Produces the prefix, a space and the version name; for example, a prefix of "Version"
        // and versionName "1.2.0" give "Version 1.2.0".
        version_text.setText(String.format("%s%s", getString(R.string.version_prefix) + " ", versionString));

        // Must be assigned before setupSettingsScreen, because showAllMenus reads this field and
        // skips the switch row when it is null.
        notification_settings_switch = findViewById(R.id.notification_setting_switch);

        setupSettingsScreen();
        UpdateButtons();
        // The checked state is set before the listener is attached, so restoring it does not write
        // preferences or call OneSignal.
        notification_settings_switch.setChecked(SwingVariable.IS_NOTIFICATION_SETTING);
        notification_settings_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sharedPref;
                if(compoundButton.isChecked()){
                    sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // commit writes synchronously; the state is stored as the string "enabled" or
                    // "disabled", not as a boolean.
                    sharedPref.edit().putString("Notification_switch_data", "enabled").commit();
                    SwingVariable.IS_NOTIFICATION_SETTING = true;
                }
                else if(!compoundButton.isChecked()){
                    sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sharedPref.edit().putString("Notification_switch_data", "disabled").commit();
                    SwingVariable.IS_NOTIFICATION_SETTING = false;
                }
                // OneSignal receives the inverse of the setting: a disabled setting passes true,
                // which turns push off.
                OneSignal.disablePush(!SwingVariable.IS_NOTIFICATION_SETTING);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches a finishing activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public final void UpdateButtons() {
        SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String getLoginId = sharedPref.getString("LoginIdData", "");
        if (!getLoginId.isEmpty()) {
            if (!getLoginId.isEmpty()) {
            }
        }
    }

    @Override
    public void onResume() {
        // recreate rebuilds the activity. Clearing the static flag stops the new instance from
        // recreating again on its own resume.
        if(applychanges){
            this.recreate();
            applychanges = false;
        }
        super.onResume();
    }

    public void onBack(View view) {
        // Closes this screen; the View parameter gives it the shape of a click handler.
        finish();
    }

    /**
     * Reads JSON_SETTING_SCREEN_DATA and shows or hides one row per boolean key. Every key
     * defaults to true, so a missing key keeps its row visible. For example,
     * {"bookmark_list":false} hides only the bookmark row.
     */
    public final void setupSettingsScreen() {
        try {
            String jsonStr = SwingVariable.JSON_SETTING_SCREEN_DATA;
            if (jsonStr == null || jsonStr.isEmpty()) {
                // With no configuration string, every row is shown.
                showAllMenus();
                return;
            }
            org.json.JSONObject obj = new org.json.JSONObject(jsonStr);
            boolean notificationList = obj.optBoolean("notification_list", true);
            if (settings_notification_list_item != null) {
                settings_notification_list_item.setVisibility(notificationList ? View.VISIBLE : View.GONE);
            }
            boolean bookmarkList = obj.optBoolean("bookmark_list", true);
            if (settings_bookmark_item_layout != null) {
                settings_bookmark_item_layout.setVisibility(bookmarkList ? View.VISIBLE : View.GONE);
            }
            boolean appInfo = obj.optBoolean("app_info", true);
            android.view.ViewParent appInfoParent = null;
            android.widget.LinearLayout appInfoLinear = null;
            // Hides the parent of the app info text rather than the text, so the whole row
            // disappears; the cast below expects that parent to be a LinearLayout.
            if (findViewById(R.id.main_menu_layout).findViewById(R.id.appinfo_textview) != null) {
                appInfoParent = findViewById(R.id.appinfo_textview).getParent();
            }
            appInfoLinear = (android.widget.LinearLayout) appInfoParent;
            if (appInfoLinear != null) {
                appInfoLinear.setVisibility(appInfo ? View.VISIBLE : View.GONE);
            }
            boolean notificationSetting = obj.optBoolean("notification_setting", true);
            android.view.ViewParent switchLinear = null;
            // Hides the switch's parent so the switch and its surrounding row disappear together.
            switchLinear = findViewById(R.id.notification_setting_switch).getParent();
            if (switchLinear instanceof android.view.View) {
                ((android.view.View) switchLinear).setVisibility(notificationSetting ? View.VISIBLE : View.GONE);
            }
            String notificationDesc = obj.optString("notification_desc", "");
            // notification_desc is read and logged only; it does not change any view.
            android.util.Log.d("Settings2", "notificationDesc: " + notificationDesc);
        } catch (org.json.JSONException e) {
            // The opt methods do not throw, so this path comes from a malformed string in the
            // JSONObject constructor; every row is then shown.
            android.util.Log.e("Settings2", "Error parsing JSON_SETTING_SCREEN_DATA: " + e.getMessage());
            showAllMenus();
        }
    }

    /**
     * Sets the same views that setupSettingsScreen toggles, including the parents of the app info
     * text and the switch, back to visible. The null checks let it run before the fields are
     * assigned.
     */
    public final void showAllMenus() {
        if (settings_notification_list_item != null)
            settings_notification_list_item.setVisibility(android.view.View.VISIBLE);
        if (settings_bookmark_item_layout != null)
            settings_bookmark_item_layout.setVisibility(android.view.View.VISIBLE);
        if (appinfo_text != null) {
            android.view.ViewParent parent = appinfo_text.getParent();
            if (parent instanceof android.view.View)
                ((android.view.View) parent).setVisibility(android.view.View.VISIBLE);
        }
        if (notification_settings_switch != null) {
            android.view.ViewParent parent = notification_settings_switch.getParent();
            if (parent instanceof android.view.View)
                ((android.view.View) parent).setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Items are routed by view id. The notification list, bookmark and login rows are given this
     * listener.
     */
    public View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes by view id to the matching screen; a view with any other id does nothing.
            int id = v.getId();
            if (id == R.id.settings_notification_list) {
                Intent open_notif_list = new Intent(Settings2.this, NotificationList.class);
                startActivity(open_notif_list);
            } else if (id == R.id.settings_bookmarks_item) {
                Intent open_bookmark_list = new Intent(Settings2.this, Bookmarks.class);
                startActivity(open_bookmark_list);
            } else if (id == R.id.settings_login_button) {
                Intent intent = new Intent(Settings2.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };
}
