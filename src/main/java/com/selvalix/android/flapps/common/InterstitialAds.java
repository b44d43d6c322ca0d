/*
 * A lazily created singleton; callers that expect an ad before a window appears just get the
 * window laid out.
 */
package com.selvalix.android.flapps.common;

import android.content.Context;

import com.selvalix.android.flapps.FloatWindow;

/**
 * Ads of this free build. Banners are enabled; no interstitial exists, so showAd only lays out and
 * shows the window it is handed.
 */
public class InterstitialAds {

    private static InterstitialAds instance = null;

    /**
     * Synchronized so that concurrent first calls create one instance; the context is not used.
     */
    public static synchronized InterstitialAds getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAds();
        }
        return instance;
    }

    public static boolean isAdsEnabled() {
        return true;
    }

    public void showAd(FloatWindow window) {
        window.applyLayout();
    }
}
