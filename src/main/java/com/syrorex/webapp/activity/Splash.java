/*
 * The launch screen records whether this is the first run and loads the bundled init_data.json
 * into SwingSingleton. After SwingVariable.SPLASH_TIMEOUT milliseconds it starts WebActivity,
 * forwarding any push_data extra, and finishes itself. WebActivity reads IS_FIRST_RUN and the init
 * data, so both are set here before it starts.
 */
package com.syrorex.webapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.syrorex.webapp.R;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: remembers the first start, then opens the web screen after SPLASH_TIMEOUT.
 */
public class Splash extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SwingSingleton.getInstance().setLaunchActivity(this);

        // Stored as epoch milliseconds; NotificationList sends it to the server as it is.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The first run is the one that finds no app_install_date preference. That preference is
        // written only on that run, so every later start sees it and IS_FIRST_RUN stays false.
        SwingVariable.IS_FIRST_RUN = prefs.getString("app_install_date", null) == null;
        if (SwingVariable.IS_FIRST_RUN) {
            prefs.edit().putString("app_install_date", String.valueOf(System.currentTimeMillis())).apply();
        }

        // the app menu tree ("childList") and the bottom toolbar buttons ("toolbar")
        try {
            InputStream stream = getAssets().open("init_data.json");
            // The buffer is sized from available() and filled by one read. A read or parse error
            // is only printed, and SwingSingleton's init data is then not set here.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            SwingSingleton.getInstance().setInitData(new JSONObject(new String(buffer, "UTF-8")));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, WebActivity.class);
                String pushData = getIntent().getStringExtra("push_data");
                if (pushData != null) {
                    intent.putExtra("push_data", pushData);
                }
                startActivity(intent);
                finish();
            }
        }, SwingVariable.SPLASH_TIMEOUT);
    }
}
