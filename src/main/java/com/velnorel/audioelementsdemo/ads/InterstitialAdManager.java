/*
 * Each show() call replaces any earlier ad with a new interstitial, attaches a listener, and
 * starts an asynchronous load. The ad is displayed only when the load callback fires. Errors,
 * dismissals, clicks and impressions are received but ignored.
 */
package com.velnorel.audioelementsdemo.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Loads one interstitial ad on each show() and displays it once it has loaded.
 */
public class InterstitialAdManager {
    private final Context context;
    private InterstitialAd interstitialAd;

    public InterstitialAdManager(Context context) {
        this.context = context;
    }

    public void show() {
        // Frees the previous ad before the field is reassigned, so each call leaves at most one
        // live ad held here.
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = new InterstitialAd(context, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {}

            @Override
            public void onInterstitialDismissed(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError adError) {}

            @Override
            public void onAdLoaded(Ad ad) {
                // Reads the field, not the ad argument. If show() runs again before this load
                // finishes, the field already points at the newer ad, and that ad is the one
                // shown.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        });
        // Loading is asynchronous, so show() returns before anything appears on screen.
        interstitialAd.loadAd();
    }
}
