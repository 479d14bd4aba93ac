/*
 * Loads and shows Facebook Audience Network rewarded video ads for one placement, and turns the
 * SDK's listener callbacks into RewardedAdProvider notifications. initialize must run first: it
 * stores the activity and placement and builds the expiry handler, so fetchAd and the timer
 * helpers do nothing before it. Each successful load arms a one-hour timer; if the ad is still
 * loaded when it fires, the ad is consumed and a new one is fetched. Showing the ad or a load
 * error cancels the timer. The m_isAdOpened flag is set on impression and cleared on close, which
 * lets the shared onError callback tell a show failure from a load failure.
 */
package com.dorrelio.admanager.adapter.facebook;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.dorrelio.admanager.provider.RewardedAdProvider;

import org.json.JSONObject;

public class FacebookRewardedAdProvider extends RewardedAdProvider {

	// ---- Consts ----

	// 1 hr
	private static final int EXPIRATION_DELAY_MILLIS = 60 * 60 * 1000;

	// ---- Members ----

	private Activity m_activity = null;
	private String m_adUnit = null;
	private RewardedVideoAd m_rewardedAd = null;
	/**
	 * True from the impression callback until close or error, and decides which branch onError
	 * takes.
	 */
	private boolean m_isAdOpened = false;

	private Handler m_expirationHandler = null;
	private Runnable m_onAdExpiredRunnable = null;

	// ========================
	// Lifecycle
	// ========================

	@Override
	public void initialize(Activity activity, JSONObject initData) {

		logDebugSecret("initialize with: " + initData.toString());

		// validate required params
		if (!initData.has("rewarded_placement")) {
			logDebug("not initialized");
			return;
		}

		try {
			m_adUnit = initData.getString("rewarded_placement");
			if (m_adUnit == null) {
				return;
			}

			m_activity = activity;
			// Handler() binds to the calling thread's looper, so the expiry runnable later runs
			// there. The runnable is built once and reused so that removeCallbacks can match the
			// posted instance.
			m_expirationHandler = new Handler();
			m_onAdExpiredRunnable = getOnAdExpiredRunnable();

			onRewardedAdInitialized();
		} catch (Throwable t) {
			logError("error initializing: " + t.toString(), t);
		}
	}

	// ========================
	// Rewarded
	// ========================

	@Override
	public void fetchAd() {

		if (m_adUnit == null || m_activity == null) {
			return;
		}

		try {
			logDebug("fetchAd");
			onRewardedAdLoading();

			// The previous ad object is destroyed before it is replaced, so only one SDK ad and
			// its listener stay live at a time.
			if (m_rewardedAd != null) {
				m_rewardedAd.destroy();
				m_rewardedAd = null;
			}

			m_rewardedAd = new RewardedVideoAd(m_activity, m_adUnit);
			m_rewardedAd.setAdListener(getAdListener());
			m_rewardedAd.loadAd();
		} catch (Throwable t) {
			logError("error in fetchAd: " + t.toString(), t);
		}
	}

	@Override
	public boolean isRewardedAdLoaded() {
		// Any SDK exception is swallowed and reported as not loaded.
		boolean isLoaded = false;
		try {
			if (m_rewardedAd != null) {
				isLoaded = m_rewardedAd.isAdLoaded();
			}
		} catch (Throwable t) {
			// ignore
		}
		return isLoaded;
	}

	@Override
	public void showRewardedAd(Activity activity) {

		if (activity == null) {
			// cannot continue
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// we're about to show, kill the expire timer
				cancelExpirationTimer();

				try {
					if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
						logDebug("show ad now");

						// we're about to show the AD, consume it
						onRewardedAdConsumed();
						onRewardedAdShowRequest();

						// show ad
						m_rewardedAd.show();

					} else {
						// no ad, fail
						logDebug("no ad available");
						// A missing ad and a thrown exception both end in
						// onRewardedAdFailedToShow.
						onRewardedAdFailedToShow();
					}
				} catch (Throwable t) {
					logError("error in showRewardedAd: " + t.toString(), t);
					onRewardedAdFailedToShow();
				}
			}
		});
	}


	// ========================
	// Internal
	// ========================

	private RewardedVideoAdListener getAdListener() {
		return new RewardedVideoAdListener() {

			@Override
			public void onAdLoaded(Ad ad) {
				logDebug("onAdLoaded");

				// we arm a 1hr timer when loaded and assume the ad has expired after 1 hour
				armExpirationTimer();

				onRewardedAdLoaded();
			}

			@Override
			public void onError(Ad ad, AdError adError) {

				logDebug("onError: " + adError.getErrorMessage());

				// the same callback covers load and show failures,
				// so we use the flag of whether we've shown it yet
				if (m_isAdOpened) {
					m_isAdOpened = false;
					onRewardedAdClosed();

				} else {
					// A failed load leaves nothing to expire, so any armed timer is cleared.
					cancelExpirationTimer();
					onRewardedAdFailedToLoad();
				}
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				logDebug("onLoggingImpression");
				m_isAdOpened = true;
				onRewardedAdOpened();
			}

			@Override
			public void onRewardedVideoCompleted() {
				logDebug("onRewardedVideoCompleted");
				onRewardGranted();
			}

			@Override
			public void onRewardedVideoClosed() {
				logDebug("onRewardedVideoClosed");
				m_isAdOpened = false;
				onRewardedAdClosed();
			}

			@Override
			public void onAdClicked(Ad ad) {
				logDebug("onAdClicked");
				onRewardedAdTapped();
			}
		};
	}

	/**
	 * Cancelling before re-arming means repeated loads never stack timers. The delay is 60 × 60 ×
	 * 1000 = 3,600,000 ms.
	 */
	private void armExpirationTimer() {

		// clear existing
		cancelExpirationTimer();

		// arm
		try {
			if (m_expirationHandler != null) {
				m_expirationHandler.postDelayed(m_onAdExpiredRunnable, EXPIRATION_DELAY_MILLIS);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	private void cancelExpirationTimer() {
		try {
			if (m_expirationHandler != null) {
				m_expirationHandler.removeCallbacks(m_onAdExpiredRunnable);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	private Runnable getOnAdExpiredRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// Only an ad that still reports loaded is consumed and refetched; otherwise
					// the tick does nothing.
					if (m_rewardedAd != null && m_rewardedAd.isAdLoaded()) {
						logDebug("ad expired");

						// consume the expired ad and fetch a new one
						onRewardedAdConsumed();
						fetchAd();
					}
				} catch (Throwable t) {
					// ignore
				}
			}
		};
	}

	// ========================
	// Overrides
	// ========================

	@Override
	public String getId() {
		return "facebook";
	}

}
