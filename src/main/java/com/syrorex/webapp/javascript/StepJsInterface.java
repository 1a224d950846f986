/*
 * Answers a page's step-count requests with fixed unsupported results. Each method posts a script
 * to window.StepBridge on the UI thread. The window.StepBridge && guard turns the call into a
 * no-op when the page has not defined the bridge. Status and permission queries report
 * not_supported, today's steps report 0, a range reports zero totals, the sensor count reports -1,
 * and installHealthConnect posts nothing.
 */
package com.syrorex.webapp.javascript;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class StepJsInterface {

    public final Activity activity;
    public final WebView webView;

    public StepJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * JavaScript interface calls arrive on a background thread, so evaluation is posted to the UI
     * thread that WebView requires.
     */
    public final void postJs(String js) {
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * 걸음수 상태 확인용
     * 미지원 상태를 전달
     */
    @JavascriptInterface
    public void checkPermission() {
        postJs("window.StepBridge && window.StepBridge.onStepStatus('not_supported');");
    }

    @JavascriptInterface
    public void checkHealthConnectStatus() {
        postJs("window.StepBridge && window.StepBridge.onHealthConnectStatus('not_supported');");
    }

    @JavascriptInterface
    public void installHealthConnect() {
    }

    @JavascriptInterface
    public void requestPermission() {
        postJs("window.StepBridge && window.StepBridge.onPermissionResult('not_supported');");
    }

    @JavascriptInterface
    public void getTodaySteps() {
        postJs("window.StepBridge && window.StepBridge.onTodaySteps(0);");
    }

    @JavascriptInterface
    public void getStepsByRange(String startDate, String endDate) {
        // JSONObject.quote escapes each date and wraps it as a JSON string, so the object literal
        // stays valid script even if a date contains quotes; total is 0 and byDate is empty.
        String json = "{"
                + "\"start\":" + JSONObject.quote(startDate) + ","
                + "\"end\":" + JSONObject.quote(endDate) + ","
                + "\"total\":0,"
                + "\"byDate\":[]"
                + "}";

        postJs("window.StepBridge && window.StepBridge.onStepsRange(" + json + ");");
    }

    /**
     * 센서 미구현이므로 -1 반환
     */
    @JavascriptInterface
    public void getSensorStepCount() {
        postJs("window.StepBridge && window.StepBridge.onSensorStepCount(-1);");
    }
}
