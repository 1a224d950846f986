/*
 * Gives subclasses ad hooks. onCreate touches the shared AdmobInterface only when IS_USE_ADMOB is
 * set, while the show methods do so unconditionally and ignore display_for and customData.
 */
package com.syrorex.webapp.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.webapp.R;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

/**
 * <p>
 * Base activity holding the ad entry points; the ad methods only fetch the shared AdmobInterface
 * </p>
 */

public abstract class BaseMainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SwingVariable.IS_USE_ADMOB) {
            SwingSingleton.getInstance().getAdmobInterface();
        }
    }

    public void showInitAd(String display_for) {
        SwingSingleton.getInstance().getAdmobInterface();
    }

    /**
     * The subclass's content view must contain admob_layout; otherwise findViewById returns null
     * and removeAllViews throws.
     */
    public void closeBanner() {
        ViewGroup admob = findViewById(R.id.admob_layout);
        admob.removeAllViews();
    }

    public void showBanner(String display_for) {
        SwingSingleton.getInstance().getAdmobInterface();
    }

    public void showRewardAds(String display_for) {
        SwingSingleton.getInstance().getAdmobInterface();
    }

    public void showRewardAds(String display_for, String customData) {
        SwingSingleton.getInstance().getAdmobInterface();
    }

    public void showRewardInterstitial(String display_for) {
        SwingSingleton.getInstance().getAdmobInterface();
    }

    public void showRewardInterstitial(String display_for, String customData) {
        SwingSingleton.getInstance().getAdmobInterface();
    }
}
