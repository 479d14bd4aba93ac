/*
 * Connects the Heyzap interstitial ad unit to the provider base class. When "interstitial_enabled"
 * is true, initialize registers a status listener that maps each SDK event to the matching
 * base-class callback, then sets m_enabled. fetchAd, isInterstitialLoaded and showInterstitial all
 * use the same "interstitial_ad" tag, so the ad fetched under it is the one that is checked and
 * displayed. Only initialize can enable the provider, so fetch and show do nothing until it
 * succeeds.
 */
package com.dorrelio.admanager.adapter.heyzap;

import android.app.Activity;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class HeyzapInterstitialProvider extends InterstitialProvider {

    @Override
    public String getId() {
        return "heyzap";
    }

    /**
     * Set only after the listener is registered. It stays false if the flag is absent or false, or
     * if getBoolean cannot read the value as a boolean.
     */
    private boolean m_enabled;

    @Override
    public void initialize(Activity activity, JSONObject config) {
        if (config.has("interstitial_enabled")) {
            try {
                if (config.getBoolean("interstitial_enabled")) {

                    // SDK events arrive here with the placement tag; the listener only logs and
                    // relays them and keeps no state of its own.
                    InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
                        @Override
                        public void onShow(String tag) {
                            logDebug("onShow: " + tag);
                            onInterstitialOpened();
                        }

                        @Override
                        public void onClick(String tag) {
                            logDebug("onClick: " + tag);
                            onInterstitialTapped();
                        }

                        @Override
                        public void onHide(String tag) {
                            logDebug("onHide: " + tag);
                            onInterstitialClosed();
                        }

                        @Override
                        public void onFailedToShow(String tag) {
                            logDebug("onFailedToShow: " + tag);
                            onInterstitialFailedToShow();
                        }

                        @Override
                        public void onAvailable(String tag) {
                            logDebug("onAvailable: " + tag);
                            onInterstitialLoaded();
                        }

                        @Override
                        public void onFailedToFetch(String tag) {
                            logDebug("onFailedToFetch: " + tag);
                            onInterstitialFailedToLoad();
                        }

                        // Audio events have no base-class counterpart and are only logged.
                        @Override
                        public void onAudioStarted() {
                            logDebug("onAudioStarted");
                        }

                        @Override
                        public void onAudioFinished() {
                            logDebug("onAudioFinished");
                        }
                    });

                    m_enabled = true;
                    onInterstitialInitialized();
                }
            } catch (Throwable e) {
                logError("error initializing: " + e.toString(), e);
            }
        } else {
            logDebug("not initialized");
        }
    }

    @Override
    public void fetchAd() {
        try {
            if (m_enabled) {
                logDebug("fetchAd");
                // Loading is reported before the fetch request, so the listener's loaded or
                // failed-to-load callback comes after it.
                onInterstitialLoading();
                InterstitialAd.fetch("interstitial_ad");
            }
        } catch (Throwable e) {
            logError("error in fetchAd: " + e.toString(), e);
        }
    }

    @Override
    public boolean isInterstitialLoaded() {
        // This check ignores m_enabled and asks the SDK directly.
        boolean result = false;
        try {
            result = InterstitialAd.isAvailable("interstitial_ad");
        } catch (Throwable e) {
            // treated as not loaded
        }
        return result;
    }

    @Override
    public void showInterstitial(final Activity activity) {
        try {
            // When the provider is disabled, no callback fires, so a caller waiting for closed or
            // failed-to-show gets neither.
            if (m_enabled) {
                if (InterstitialAd.isAvailable("interstitial_ad")) {
                    logDebug("show ad now");
                    // The ad is marked consumed before display is requested; if display throws,
                    // the catch below still reports failed-to-show.
                    onInterstitialConsumed();
                    InterstitialAd.display(activity, "interstitial_ad");
                } else {
                    logDebug("no interstitial ad available");
                    onInterstitialFailedToShow();
                }
            }
        } catch (Throwable e) {
            logError("error in showInterstitial: " + e.toString(), e);
            onInterstitialFailedToShow();
        }
    }
}
