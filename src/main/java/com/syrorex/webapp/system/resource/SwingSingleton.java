/*
 * Keeps app-wide shared state in one eagerly created instance: the splash and web activities, init
 * JSON, the current user model and the device token. Values pass through plain getters and setters
 * with no synchronization, so readers see whatever was set last. The AdMob accessor pair holds no
 * reference.
 */
package com.syrorex.webapp.system.resource;

import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.admob.AdmobInterface;
import com.syrorex.webapp.model.UserInfoModel;

import org.json.JSONObject;

public class SwingSingleton {

    /**
     * Built when the class loads; the field is public and non-final, so reassigning it changes
     * what getInstance returns.
     */
    public static SwingSingleton instance = new SwingSingleton();
    public static SwingSingleton getInstance(){
        return instance;
    }

    /**
     * Static, unlike the neighbouring flags, so it is shared by the class rather than held per
     * instance.
     */
    public static boolean isFirstRun = false;
    public boolean isFirstHistory = true;
    public boolean isClearHistory = false;
    public boolean isShowImageBrowser = true;
    public static boolean isAppInitialized = false;
    public Splash launchActivity;
    public WebActivity webActivity;
    public JSONObject initData;

    /**
     * Filled by SwingVariable.resetDataByUserData, which replaces a null or empty stored id with
     * GUEST before setting it.
     */
    public UserInfoModel userInfoModel;
    public String deviceToken;

    public Splash getLaunchActivity() {
        return launchActivity;
    }

    public void setLaunchActivity(Splash launchActivity) {
        this.launchActivity = launchActivity;
    }

    public WebActivity getWebActivity() {
        return webActivity;
    }

    public void setWebActivity(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    /**
     * Returns null whatever setAdmobInterface was given, because that setter stores nothing.
     */
    public AdmobInterface getAdmobInterface() {
        return null;
    }

    public void setAdmobInterface(AdmobInterface admobInterface) {
    }

    public SwingSingleton() {
    }

    public JSONObject getInitData() {
        return initData;
    }

    public void setInitData(JSONObject initData) {
        this.initData = initData;
    }

    public UserInfoModel getUserInfoModel() {
        return userInfoModel;
    }

    public void setUserInfoModel(final UserInfoModel userInfoModel) {
        this.userInfoModel = userInfoModel;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(final String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
