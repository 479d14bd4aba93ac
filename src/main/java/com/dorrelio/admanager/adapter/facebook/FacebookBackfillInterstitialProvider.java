/*
 * Wraps an Audience Network interstitial as an InterstitialProvider reporting the id
 * "facebook_backfill". initialize must come first: it stores the placement and activity and
 * creates the expiry handler, and fetchAd does nothing while either is null. fetchAd replaces any
 * earlier ad and loads a new one whose listener turns SDK events into the base class callbacks.
 * Each successful load arms a one-hour timer. If the ad is still loaded when the timer fires, it
 * is reported consumed and a fresh one is fetched. Showing or a load error cancels the timer.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

public class FacebookBackfillInterstitialProvider extends InterstitialProvider {

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000; // 60 minutes

    ///////////////////////////////////////////////////////////////////////////////////////
    // Variables

    private Activity m_activity;
    private InterstitialAd m_interstitialAd;
    private String m_adPlacement;

    /**
     * Built on the thread that calls initialize and left null if initialize fails first, in which
     * case arming and cancelling do nothing.
     */
    private Handler m_expirationHandler;
    /**
     * One shared instance, so removeCallbacks finds exactly what postDelayed queued.
     */
    private Runnable m_onAdExpiredRunnable;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Initialization

    public FacebookBackfillInterstitialProvider() {
        // no-op
    }

    @Override
    public void initialize(Activity activity, JSONObject configData) {
        // Initialize with the given attributes
        logDebugSecret("initialize with: " + configData.toString());

        // Without this key the placement and activity stay null, so later fetchAd calls return
        // without loading.
        if (configData.has("interstitial_placement")) {
            try {
                this.m_adPlacement = configData.getString("interstitial_placement");

                if (this.m_adPlacement != null) {
                    m_activity = activity;

                    m_expirationHandler = new Handler();
                    m_onAdExpiredRunnable = getOnAdExpiredRunnable();

                    // End of initialization flow
                    onInterstitialInitialized();
                }
            }
            catch (Throwable t) {
                // Any failure here is logged and onInterstitialInitialized is not called.
                logError("error initializing: " + t.toString(), t);
            }
        }
        else {
            logDebug("not initialized");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // InterstitialProvider methods

    @Override
    public void fetchAd() {
        if (this.m_adPlacement != null && m_activity != null) {
            try {
                logDebug("fetchAd");

                // Start of loading flow
                onInterstitialLoading();

                // Destroying the previous ad before replacing it keeps only one SDK ad alive per
                // provider.
                if (m_interstitialAd != null) {
                    m_interstitialAd.destroy();
                    m_interstitialAd = null;
                }

                // Uses the activity last stored by initialize or showInterstitial.
                m_interstitialAd = new InterstitialAd(m_activity, this.m_adPlacement);
                m_interstitialAd.setAdListener(getAdListener());

                m_interstitialAd.loadAd();
            }
            catch (Throwable t) {
                logError("error in fetchAd: " + t.toString(), t);
            }
        }
    }

    @Override
    public boolean isInterstitialLoaded() {
        // False when nothing was fetched yet or the SDK check throws.
        boolean result = false;

        try {
            result = m_interstitialAd != null ? m_interstitialAd.isAdLoaded() : false;
        }
        catch (Throwable t) {
        }

        return result;
    }

    @Override
    public void showInterstitial(Activity activity) {
        // A null activity is ignored without reporting a failure to show.
        if (activity != null) {
            this.m_activity = activity;

            // The expiry timer is stopped before anything else, so an ad that is shown, or found
            // missing, is not later consumed and refetched by the timer.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelExpirationTimer();

                    try {
                        if (m_interstitialAd != null && m_interstitialAd.isAdLoaded()) {
                            logDebug("show ad now");

                            // Consume the interstitial
                            onInterstitialConsumed();

                            // Consumed is reported before show, so if show throws, both
                            // onInterstitialConsumed and onInterstitialFailedToShow are reported.
                            m_interstitialAd.show();
                        }
                        else {
                            logDebug("no ad available");
                            onInterstitialFailedToShow();
                        }
                    }
                    catch (Throwable t) {
                        logError("error in showInterstitial: " + t.toString(), t);

                        onInterstitialFailedToShow();
                    }
                }
            });
        }
    }

    @Override
    public String getId() {
        return "facebook_backfill";
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Internal methods

    private InterstitialAdListener getAdListener() {
        return new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                logDebug("onInterstitialDisplayed");

                onInterstitialOpened();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                logDebug("onInterstitialDismissed");

                onInterstitialClosed();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                logDebug("onError: " + adError.getErrorMessage());

                // A failed load clears any timer armed by an earlier load before reporting the
                // failure.
                cancelExpirationTimer();
                onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logDebug("onAdLoaded");

                // Arming before onInterstitialLoaded means the expiry is already pending when
                // listeners hear of the load.
                armExpirationTimer();
                onInterstitialLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                logDebug("onAdClicked");

                onInterstitialTapped();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Only logged; the opened callback comes from onInterstitialDisplayed.
                logDebug("onLoggingImpression");
            }
        };
    }

    private void armExpirationTimer() {
        // Cancelling first keeps at most one expiry pending: loads at 0 and 30 minutes give a
        // single expiry at 90 minutes.
        cancelExpirationTimer();

        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.postDelayed(m_onAdExpiredRunnable, EXPIRATION_DELAY_MILLIS);
            }
        }
        catch (Throwable t) {
        }
    }

    private void cancelExpirationTimer() {
        try {
            if (m_expirationHandler != null) {
                m_expirationHandler.removeCallbacks(m_onAdExpiredRunnable);
            }
        }
        catch (Throwable t) {
        }
    }

    private Runnable getOnAdExpiredRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // If the ad is no longer loaded nothing is reported; otherwise fetchAd
                    // destroys the stale ad and loads a new one, whose own load rearms the timer.
                    if (m_interstitialAd != null && m_interstitialAd.isAdLoaded()) {
                        logDebug("ad expired");

                        // Consume the interstitial
                        onInterstitialConsumed();

                        // Immediately refetch next interstitial
                        fetchAd();
                    }
                }
                catch (Throwable t) {
                }
            }
        };
    }
}
