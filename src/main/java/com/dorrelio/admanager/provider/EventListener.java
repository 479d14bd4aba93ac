/*
 * Callback contract between the ad manager and the game: setup and server results, cross-promo
 * wall state, rating answers, and the lifecycle of interstitial and rewarded ads. Ad callbacks
 * carry the placement id that ProviderManager holds for the current request. The failed-to-fill
 * calls also say whether the device had a network connection.
 */
package com.dorrelio.admanager.provider;

/**
 * What the game hears from the ad manager. Ad events carry the placement id of the current request.
 */
public interface EventListener {
    void onInitialize();

    void onMediationServerSuccess();
    void onMediationServerError(String errorMessage);

    void onCrossPromoServerSuccess();
    void onCrossPromoServerError(String errorMessage);
    void onCrossPromoWallReady();
    void onCrossPromoWallUnavailable();
    void onCrossPromoWallOpened();
    void onCrossPromoWallClosed();
    void onCrossPromoWallFailedToShow();

    void onAppRatingAccepted();
    void onAppRatingDeclined();

    void onInterstitialOpened(String placementId);
    void onInterstitialClosed(String placementId);
    void onInterstitialTapped(String placementId);
    void onInterstitialFailedToShow(String placementId);
    void onInterstitialFailedToFill(String placementId, boolean isNetworkConnected);

    void onRewardedAdOpened(String placementId);
    void onRewardedAdClosed(String placementId);
    void onRewardedAdTapped(String placementId);
    void onRewardedAdFailedToShow(String placementId);
    void onRewardedAdFailedToFill(String placementId, boolean isNetworkConnected);
    /**
     * Sent as its own event and not tied to onRewardedAdClosed, so the game must not infer a
     * reward from a close.
     */
    void onRewardGranted(String placementId);
}
