/*
 * Connects the Heyzap incentivized ad unit to the rewarded-ad provider base class. When
 * "rewarded_enabled" is true, initialize registers two listeners. A status listener relays load,
 * show, click, hide and failure events, and a result listener grants the reward only when the SDK
 * reports completion. fetchAd, isRewardedAdLoaded and showRewardedAd share the "rewarded_ad" tag,
 * and fetch and show act only after initialize has set m_enabled.
 */
package com.dorrelio.admanager.adapter.heyzap;

import android.app.Activity;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class HeyzapRewardedAdProvider extends RewardedAdProvider {

    @Override
    public String getId() {
        return "heyzap";
    }

    /**
     * True only after both listeners are registered. If "rewarded_enabled" is absent or false, or
     * setup throws, it stays false.
     */
    private boolean m_enabled;

    @Override
    public void initialize(Activity activity, JSONObject config) {
        if (config.has("rewarded_enabled")) {
            try {
                if (config.getBoolean("rewarded_enabled")) {

                    // The status listener reports only the ad's lifecycle; the reward comes from
                    // the separate result listener below, so closing the ad (onHide) grants
                    // nothing by itself.
                    IncentivizedAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
                        @Override
                        public void onShow(String tag) {
                            logDebug("onShow: " + tag);
                            onRewardedAdOpened();
                        }

                        @Override
                        public void onClick(String tag) {
                            logDebug("onClick: " + tag);
                            onRewardedAdTapped();
                        }

                        @Override
                        public void onHide(String tag) {
                            logDebug("onHide: " + tag);
                            onRewardedAdClosed();
                        }

                        @Override
                        public void onFailedToShow(String tag) {
                            logDebug("onFailedToShow: " + tag);
                            onRewardedAdFailedToShow();
                        }

                        @Override
                        public void onAvailable(String tag) {
                            logDebug("onAvailable: " + tag);
                            onRewardedAdLoaded();
                        }

                        @Override
                        public void onFailedToFetch(String tag) {
                            logDebug("onFailedToFetch: " + tag);
                            onRewardedAdFailedToLoad();
                        }

                        @Override
                        public void onAudioStarted() {
                            logDebug("onAudioStarted");
                        }

                        @Override
                        public void onAudioFinished() {
                            logDebug("onAudioFinished");
                        }
                    });

                    // onComplete is the only path to onRewardGranted; onIncomplete is only logged
                    // and grants nothing.
                    IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
                        @Override
                        public void onComplete(String tag) {
                            logDebug("onComplete: " + tag);
                            onRewardGranted();
                        }

                        @Override
                        public void onIncomplete(String tag) {
                            logDebug("onIncomplete: " + tag);
                        }
                    });

                    m_enabled = true;
                    onRewardedAdInitialized();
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
                // Loading is reported before the fetch, so the listener's loaded or failed-to-load
                // callback comes after it.
                onRewardedAdLoading();
                IncentivizedAd.fetch("rewarded_ad");
            }
        } catch (Throwable e) {
            logError("error in fetchAd: " + e.toString(), e);
        }
    }

    @Override
    public boolean isRewardedAdLoaded() {
        // Queries the SDK whether or not the provider is enabled.
        boolean result = false;
        try {
            result = IncentivizedAd.isAvailable("rewarded_ad");
        } catch (Throwable e) {
            // treated as not loaded
        }
        return result;
    }

    @Override
    public void showRewardedAd(final Activity activity) {
        try {
            // If the provider is disabled, the call returns without any callback, neither a show
            // request nor a failure.
            if (m_enabled) {
                if (IncentivizedAd.isAvailable("rewarded_ad")) {
                    logDebug("show ad now");
                    // Order: consumed, then show request, then display. An exception from any of
                    // these lands in the catch and reports failed-to-show, even though consumed
                    // may already have fired.
                    onRewardedAdConsumed();
                    onRewardedAdShowRequest();
                    IncentivizedAd.display(activity, "rewarded_ad");
                } else {
                    // If no ad is available under the tag, failure is reported and display is
                    // never called.
                    logDebug("no rewarded ad available");
                    onRewardedAdFailedToShow();
                }
            }
        } catch (Throwable e) {
            logError("error in showRewardedAd: " + e.toString(), e);
            onRewardedAdFailedToShow();
        }
    }
}
