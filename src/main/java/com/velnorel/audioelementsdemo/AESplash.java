/*
 * Shows an interstitial ad on launch and then opens `AEHome`, or opens it straight away when the
 * recording permission is missing. Opening home can be triggered by the ad being dismissed, by an
 * ad error or by a five-second fallback that applies only if no ad has appeared. `launchHome`
 * cancels pending callbacks and uses the `launched` flag, so whichever path fires first opens home
 * once.
 */
package com.velnorel.audioelementsdemo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class AESplash extends AppCompatActivity {

    private Handler handler = new Handler();
    /**
     * Set when the ad is displayed; it stops the fallback from leaving while the ad is on screen.
     */
    private boolean adShown = false;
    private boolean launched = false;
    InterstitialAd interstitialAd;

    /**
     * Cancels the pending fallback and opens home at most once, then closes the splash so back
     * does not return to it.
     */
    private void launchHome() {
        handler.removeCallbacksAndMessages(null);
        if (launched) return;
        launched = true;
        startActivity(new Intent(this, AEHome.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no audio permission yet, skip splash ads and go straight to home
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            launchHome();
            return;
        }

        AudienceNetworkAds.initialize(this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");

        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                adShown = true;
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                launchHome();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad failed — don't block the app
                launchHome();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown as soon as it loads; if that happens after the fallback has
                // fired, the splash has already left.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        });

        interstitialAd.loadAd();

        // Fallback: proceed after 5 seconds unless the ad is already showing
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Five seconds after `onCreate`, home opens unless an ad has been displayed, in
                // which case dismissing it opens home.
                if (!adShown) launchHome();
            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        // Removes the fallback so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (interstitialAd != null) interstitialAd.destroy();
        super.onDestroy();
    }
}
