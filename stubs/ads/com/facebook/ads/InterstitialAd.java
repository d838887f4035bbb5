// Stand-in for the Audience Network ads SDK, which this build cannot have: no ad is ever served.
// loadAd answers "no fill" through onError, so callers go on at once.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) listener.onError(this, AdError.NO_FILL);
    }

    /**
     * Always false here, as the SDK returns when it has no ad loaded.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
