/*
 * Contract for an ad handler: initialize it with a Context, then ask it to build banner views by
 * ad id.
 */
package com.syrorex.webapp.admob;

import android.content.Context;
import android.view.ViewGroup;

public interface AdmobInterface {

    void initialize(Context context);

    ViewGroup showBannerAd(String adId);
}
