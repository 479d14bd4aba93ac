/*
 * Starts the Heyzap SDK from a JSON config and passes the user's consent to it, both before start
 * and on later changes. initialize reads "publisher_id", applies the consent held by
 * ProviderManager, then calls HeyzapAds.start. registerSubProviders adds the interstitial and
 * rewarded providers to ProviderManager. The m_initialized flag links the two consent paths:
 * setUserConsent only reaches the SDK once initialize has set it.
 */
package com.dorrelio.admanager.adapter.heyzap;

import android.app.Activity;

import com.heyzap.sdk.ads.HeyzapAds;
import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;

public class HeyzapCoreProvider extends CoreProvider {

    @Override
    public String getId() {
        return "heyzap";
    }

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new HeyzapInterstitialProvider());
        ProviderManager.getInstance().registerProvider(new HeyzapRewardedAdProvider());
    }

    /**
     * Set in initialize just before the SDK calls; while it is false, setUserConsent does nothing.
     */
    private boolean m_initialized;

    @Override
    public void initialize(Activity activity, JSONObject config) {
        // config must not be null, because toString runs outside the try and a null config would
        // throw to the caller.
        logDebugSecret("initialize with: " + config.toString());

        if (config.has("publisher_id")) {
            try {
                String publisherId = config.getString("publisher_id");
                if (publisherId != null) {
                    m_initialized = true;

                    // Setting consent before start, value is based on the app's user consent
                    HeyzapAds.setGdprConsent(ProviderManager.getInstance().getUserConsent(), activity);

                    HeyzapAds.start(publisherId, activity);
                }
            } catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void setUserConsent(final Activity activity, final boolean consented) {
        try {
            if (m_initialized) {
                HeyzapAds.setGdprConsent(consented, activity);
            }
        } catch (Throwable e) {
            logError("error in setUserConsent: " + e.toString(), e);
        }
    }
}
