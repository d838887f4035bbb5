// Stand-in for the Audience Network ads SDK, which this build cannot have: no ad is ever served.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Empty here, whereas the SDK starts its own setup.
     */
    public static void initialize(Context context) {
    }
}
