/*
 * Initializes the Audience Network SDK and reports whether this is its ads process; a throwable
 * from either call yields false.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

public class FacebookApplication {
    public static boolean onApplicationCreate(Application application) {
        boolean isInAdsProcess = false;
        try {
            AudienceNetworkAds.initialize(application);
            isInAdsProcess = AudienceNetworkAds.isInAdsProcess(application);
        }
        catch (Throwable t) {
        }

        return  isInAdsProcess;
    }
}
