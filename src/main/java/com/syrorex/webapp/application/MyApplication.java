/*
 * Sets up process-wide services at app start and tracks which activity is visible. onCreate logs
 * certificate key hashes, registers this object for activity lifecycle callbacks, starts the
 * Facebook SDK when its ids are set, publishes device identifiers through SwingVariable, loads an
 * ad handler into SwingSingleton, and configures OneSignal push handling. The lifecycle callbacks
 * maintain the static isForeground and currentActivity fields. The notification-opened handler
 * reads them to decide between handing a push straight to the running web screen and relaunching
 * through an Intent. Device tokens reach SwingSingleton and SwingCommonClient both at startup and
 * on later subscription changes.
 */
package com.syrorex.webapp.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.admob.AdmobInterface;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver, OSSubscriptionObserver, OSPermissionObserver {
    /**
     * Static so the OneSignal handlers, which run outside any activity, can read it; true while at
     * least one activity sits between onActivityStarted and onActivityStopped.
     */
    public static boolean isForeground;
    /**
     * Last activity passed to onActivityStarted or onActivityResumed; nothing clears it on stop or
     * destroy, so it can name an activity that is no longer visible.
     */
    public static Activity currentActivity;
    public int activityReferences = 0;
    public boolean isActivityChangingConfigurations = false;

    /**
     * Count of started minus stopped activities. Example: A starts (1), B starts (2), A stops (1),
     * so the app stays foreground; B stops (0), so isForeground turns false. Android starts the
     * next activity before stopping the previous one, so in-app navigation does not dip the count
     * to zero.
     */
    public int runningActivities = 0;

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        currentActivity = activity;
        runningActivities++;

        if (!isForeground && runningActivities > 0) {
            isForeground = true;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        System.out.println("onActivityPaused");
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        System.out.println("onActivityStopped");
        runningActivities--;

        if (isForeground && runningActivities == 0) {
            isForeground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        System.out.println("onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        System.out.println("onActivityDestroyed");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Log the key hash of each signing certificate

        PackageInfo packageInfo = null;
        // A missing package or digest algorithm is swallowed so the rest of onCreate still runs;
        // the hashes only go to the debug log.
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {}

        // Registered before any activity starts, so the start/stop counting behind isForeground
        // sees every activity.
        registerActivityLifecycleCallbacks(this);

        String facebookAppId = getString(R.string.facebook_app_id);
        String facebook_client_token = getString(R.string.facebook_client_token);

        // The Facebook SDK starts only when both the app id and the client token resources are
        // non-empty.
        if (facebookAppId != null && !"".equals(facebookAppId) && facebook_client_token != null && !"".equals(facebook_client_token)) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
        }

        /**
         * Swing Configuration
         */

        @SuppressLint("HardwareIds")
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Publishes the device's ANDROID_ID and the package name through static SwingVariable
        // fields.
        SwingVariable.ANDROID_ID = android_id;
        SwingVariable.ANDROID_PACKAGE_NAME = getPackageName();

        if (SwingVariable.IS_USE_ADMOB) {
            try {

                // The handler is built by reflection from its class name, so this class holds no
                // direct reference to it. Any failure, such as a missing class or a constructor
                // error, is printed, and setAdmobInterface is then not called.
                AdmobInterface admobHandler = (AdmobInterface) Class.forName("com.syrorex.webapp.admob.AdmobHandler").getConstructor().newInstance();
                SwingSingleton.getInstance().setAdmobInterface(admobHandler);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // If loading above failed, there is no ad handler to initialize.
            if(SwingSingleton.getInstance().getAdmobInterface() != null && getString(R.string.appid) != null && !"".equals(getString(R.string.appid))){
                SwingSingleton.getInstance().getAdmobInterface().initialize(this);
            }
        }

        SwingVariable.resetDataByUserData(this);

        String push_id = "YOUR_ONESIGNAL_APP_ID";

        // OneSignal is set up only for a non-empty app id.
        if (!push_id.equals("")) {
            // Remove this method to stop OneSignal Debugging
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

            // OneSignal Initialization
            OneSignal.initWithContext(this);
            OneSignal.setAppId(push_id);
            // This object receives subscription and permission changes; onOSSubscriptionChanged
            // covers a user id that arrives after startup.
            OneSignal.addSubscriptionObserver(this);
            OneSignal.addPermissionObserver(this);

            // Decides what happens to a push that arrives while the app is open.
            OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
                @Override
                public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {

                    OSNotification notification = notificationReceivedEvent.getNotification();

                    JSONObject data = notification.getAdditionalData();

                    // With IS_SHOW_FOREGROUND off, completing with the notification lets OneSignal
                    // show it as usual. With it on, complete(null) suppresses the system
                    // notification, and the payload goes to SwingCommonClient.runPushNotification
                    // instead.
                    if(!SwingVariable.IS_SHOW_FOREGROUND) {
                        notificationReceivedEvent.complete(notification);
                    }else{

                        notificationReceivedEvent.complete(null);

                        // Title and body are merged into the additional data, starting from an
                        // empty object when the push carried none, so convertOnsToModel sees them.
                        if (data == null) {
                            data = new JSONObject();
                        }

                        try {
                            data.put("title", notification.getTitle());
                            data.put("body", notification.getBody());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            HashMap<String, String> push_item = SwingUtils.convertOnsToModel(data);
                            SwingCommonClient.runPushNotification(push_item, getBaseContext());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Push is disabled when the user's notification setting is off.
            OneSignal.disablePush(!SwingVariable.IS_NOTIFICATION_SETTING);

            // Runs when the user taps a notification.
            OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
                @Override
                public void notificationOpened(OSNotificationOpenedResult result) {

                    result.getAction().getActionId();
                    result.getAction().getType();

                    JSONObject data = result.getNotification().getAdditionalData();

                    if (data == null) {
                        data = new JSONObject();
                    }
                    try {
                        data.put("title", result.getNotification().getTitle());
                        data.put("body", result.getNotification().getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The push is handed over directly only when the app is foreground and the
                    // last seen activity is WebActivity; otherwise the data travels as the
                    // push_data extra of a new Intent.
                    if (MyApplication.isForeground && MyApplication.currentActivity != null && MyApplication.currentActivity instanceof WebActivity) {

                        try {
                            HashMap<String, String> push_item = SwingUtils.convertOnsToModel(data);
                            SwingCommonClient.runPushNotification(push_item, getBaseContext());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {

                        Intent intent;
                        // Because currentActivity is not cleared on stop, a backgrounded
                        // WebActivity still selects WebActivity here; any other activity, or none,
                        // routes through Splash.
                        if (MyApplication.currentActivity != null && MyApplication.currentActivity instanceof WebActivity) {
                            intent = new Intent(getApplicationContext(), WebActivity.class);
                            Log.d("Activity", "Push - Splash Activity Start");
                        } else {
                            intent = new Intent(getApplicationContext(), Splash.class);
                            Log.d("Activity", "Push - Splash Activity Start");
                        }

                        intent.putExtra("push_data", data.toString());

                        // A stored launch activity starts the Intent itself. Otherwise the
                        // application context starts it, which Android allows only with
                        // FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT brings an existing instance
                        // forward instead of stacking a copy.
                        if (SwingSingleton.getInstance().getLaunchActivity() != null) {
                            SwingSingleton.getInstance().getLaunchActivity().startActivity(intent);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    }
                }
            });

            // Sends the current OneSignal user id as the device token at startup;
            // onOSSubscriptionChanged repeats this if the device becomes subscribed later.
            OSDeviceState device = OneSignal.getDeviceState();

            String userId = device.getUserId();
            SwingSingleton.getInstance().setDeviceToken(userId);
            SwingCommonClient.updateDeviceTokenOperation(userId, this.getBaseContext());
        }
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Acts only on the change from unsubscribed to subscribed, so other state changes do not
        // resend the token.
        if (!stateChanges.getFrom().isSubscribed() &&
                stateChanges.getTo().isSubscribed()) {

            String userId = stateChanges.getTo().getUserId();

            SwingSingleton.getInstance().setDeviceToken(userId);

            SwingCommonClient.updateDeviceTokenOperation(userId, this.getBaseContext());
        }
        Log.i("Debug", "onOSSubscriptionChanged: " + stateChanges);
    }

    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }
}
