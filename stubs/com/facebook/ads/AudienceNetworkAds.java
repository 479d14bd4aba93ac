// Stand-in for Facebook Audience Network in this project: logs initialization; this app never
// runs the SDK's own process.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private static final String TAG = "AudienceNetworkAds";

    private AudienceNetworkAds() {
    }

    /**
     * Only logs; the SDK sets itself up here.
     */
    public static void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    public static boolean isInAdsProcess(Context context) {
        Log.d(TAG, "isInAdsProcess");
        return false;
    }
}
