/*
 * Holds build-time app configuration as mutable static fields and rebuilds runtime state from
 * default shared preferences. resetDataByUserData must run before IS_NOTIFICATION_SETTING, PT_TYPE
 * or the singleton's user model are read, since it derives all three from stored preferences.
 * enablePush and disablePush keep the stored switch, the static flag and OneSignal in step, so the
 * next reset restores the same state.
 */
package com.syrorex.webapp.system.resource;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.onesignal.OneSignal;
import com.syrorex.webapp.model.UserInfoModel;

public abstract class SwingVariable {

    public static String CERTIFICATE_SHA1 = "7587036CAD041A03824EE53F444A4B27790A7255";
    public static String STORE_SHA1 = "";
    public static String ANDROID_ID = "";
    public static String ANDROID_PACKAGE_NAME = "";

    public static String INIT_LOAD_URL = null;
    public static String WEBVIEW_FIRST_RUN_SRC = "https://app.sample-site.example/";
    public static String WEBVIEW_LOAD_SRC = "https://app.sample-site.example/";

    public static boolean IS_PERMERNENT = false;
    public static boolean IS_WEBVIEW_ONLY = false;
    public static boolean IS_CKWEBVIEW  = false;
    public static boolean IS_GLOBAL_APP  = true;
    public static boolean IS_FIRST_RUN  = false;
    public static boolean IS_CHECK_ROOTING = false;
    public static boolean IS_AD_CONFIG = false;

    public static boolean IS_PERMISSION_DIALOG = true;
    public static boolean IS_GPS_LOCATION_ACCESS = true;
    /**
     * A comparison of two fixed literals, so this and the similar flags below are constants: this
     * one is false, while IS_AUTOHIDE_TOOLBAR is true and IS_SHOW_TOPBUTTON is false.
     */
    public static boolean IS_INIT_PER_LOCATION = "true".equals("false");
    public static boolean IS_INIT_PER_EXT_STORAGE = "true".equals("false");
    public static boolean IS_INIT_PER_CAM = "true".equals("false");

    public static boolean IS_SHOW_FOREGROUND = true;
    public static boolean IS_AUTOHIDE_TOOLBAR = "Y".equals("Y");
    public static boolean IS_HIDE_TOOLBAR = "N".equals("N");

    public static boolean IS_SHOW_TOPBUTTON = "Y".equals("N");
    public static boolean IS_USE_PULL_TO_REFRESH = "Y".equals("Y");
    public static boolean IS_SHOW_PROGRESS_BAR = "Y".equals("Y");

    public static boolean IS_SHOW_BANNER_AD = false;
    public static boolean IS_SHOW_INIT_AD = false;
    public static boolean IS_USE_ADMOB = false;
    public static boolean IS_ASK_EXIT = "Y".equals("N");
    public static boolean IS_NOTIFICATION_SETTING = true;
    public static boolean IS_USE_SYSTEM_FONT_SIZE = "Y".equals("Y");
    public static boolean IS_INAPP_USE = false;

    public static int SPLASH_TIMEOUT = 1000;
    public static boolean IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG = true;
    public static boolean IS_EXIST_CUSTOM_LOADING_ICON = false;
    public static String ADV_BACKGROUND_COLOR_MENU = null;
    public static String ADV_BACKGROUND_COLOR_TOOLBAR = null;
    public static String ADV_TEXT_COLOR_MENU = null;

    public static String JSON_SETTING_SCREEN_DATA = "";
    public static boolean IS_CLEAR_SESSION_COOKIE_ON_START = false;

    public static boolean Test = "Y".equals("");

    public final static Boolean IS_USE_LOCATION_PERMISSION = false;

    public static int IS_SIGNED = 1;

    public static boolean IS_BADGE = true;

    public static boolean  IS_PREMIUM_EXTENSION = false;
    public static boolean  IS_PREMIUM_EXT_TTS = false;
    public static boolean  IS_PREMIUM_EXT_IAP = false;
    public static boolean  IS_PREMIUM_EXT_ADMOB = false;
    public static boolean  IS_PREMIUM_EXT_BIOM = false;

    public static String APP_ID = "YOUR_ONESIGNAL_APP_ID";

    public static String PT_TYPE = "M_pt_v3_pushOnly";

    public static boolean IS_PREVIEW_MODE = false;

    /**
     * The app builder's server; a test or the start points it at a server on this machine.
     */
    public static String SERVER_BASE_URL = "https://www.builder-service.example/";

    /**
     * Plain concatenation with no separator handling: the base already ends in a slash, so an
     * argument that starts with one yields a double slash.
     */
    public static String getSwingContextServerHttpUrl(String strProgUrl) {
        return SERVER_BASE_URL+strProgUrl;
    }

    /**
     * Inserts a fixed version path segment between the base and the argument, e.g. "user/info"
     * becomes base, segment, then "user/info".
     */
    public static String getSwingAPIServerHttpUrl(String strProgUrl) {
        return SERVER_BASE_URL + "v2_2015_11_21/" + strProgUrl;
    }

    public static void resetDataByUserData(Context context){
        // The default "enabled" makes a fresh install treat notifications as on; any other stored
        // value, such as "disabled", turns the flag off.
        String isNotificationSetting = PreferenceManager.getDefaultSharedPreferences(context).getString("Notification_switch_data", "enabled");
        IS_NOTIFICATION_SETTING = isNotificationSetting.equals("enabled");

        // Reset first so a later call after IS_WEBVIEW_ONLY turns false restores push-only;
        // webview-only mode also forces the toolbar hidden, and that is not undone here.
        SwingVariable.PT_TYPE = "M_pt_v3_pushOnly";
        if (SwingVariable.IS_WEBVIEW_ONLY) {
            SwingVariable.IS_HIDE_TOOLBAR = true;
            SwingVariable.PT_TYPE = "M_pt_v3_webview";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        UserInfoModel userData = new UserInfoModel();
        userData.setUserId(pref.getString("user_id", null));
        userData.setUserDbId(pref.getString("user_db_id", null));
        String temp = userData.getUserId();
        // A missing or empty id becomes GUEST and the database id is dropped, so a guest never
        // keeps a leftover database id.
        if( temp == null || "".equals(temp) ) {
            temp = "GUEST";
            userData.setUserDbId(null);
        }
        userData.setUserId(String.valueOf(temp));
        SwingSingleton.getInstance().setUserInfoModel( userData );
    }

    public static void enablePush(Context context) {
        // apply() writes in the background, while the static flag changes at once, so code in this
        // process sees the new setting before the write lands.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Notification_switch_data", "enabled").apply();
        SwingVariable.IS_NOTIFICATION_SETTING = true;
        // Passing false lets OneSignal push again; disablePush passes true to stop it.
        OneSignal.disablePush(false);
    }

    public static void disablePush(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Notification_switch_data", "disabled").apply();
        SwingVariable.IS_NOTIFICATION_SETTING = false;
        OneSignal.disablePush(true);
    }
}
