/*
 * Game activity that joins the Grumpy GL activity to the ad manager and the store. Each lifecycle
 * call goes to ProviderManager and then to the store. On the way up this happens after super; on
 * the way down it happens before super. Back presses go to the ad manager first, and activity
 * results go to the store first. Consent callbacks from the GDPR dialog library go straight to
 * ProviderManager. Every EventListener call is queued for native code through enqueueUserEvent, so
 * the engine sees it on its GL thread.
 */
package com.dorrelio.match3;

import android.content.Intent;
import android.os.Bundle;

import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

/**
 * The game's activity: the Grumpy engine's view, the Google Play store and the ad manager. Every
 * ad manager event reaches the game as a user event of the same name, with its placement id or
 * message as data; failed-to-fill events add ":true" or ":false" for the network connection.
 */
public class MainActivity extends GrumpyActivity implements GDPR.IGDPRCallback, EventListener {
    private AndroidStore m_store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_store = new AndroidStoreGoogle(this);
        // The listener is set before ProviderManager.onCreate, so any event raised during its
        // setup already reaches this activity.
        ProviderManager.getInstance().setEventListener(this);
        ProviderManager.getInstance().onCreate(this, "game-storage.example");
    }

    /**
     * The store the game buys through.
     */
    public AndroidStore getStore() {
        return m_store;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ProviderManager.getInstance().onStart(this);
        m_store.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProviderManager.getInstance().onResume(this);
        m_store.onResume();
    }

    @Override
    protected void onPause() {
        // Ad manager and store pause before super.onPause, in the reverse of the start order, so
        // they stop while the activity is still resumed.
        ProviderManager.getInstance().onPause(this);
        m_store.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ProviderManager.getInstance().onStop(this);
        m_store.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ProviderManager.getInstance().onDestroy(this);
        m_store.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back handling, which can finish the activity, runs only when ProviderManager
        // reports that no part of the ad manager took the press.
        if (!ProviderManager.getInstance().onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store sees the result first, so the result of its purchase flow is consumed there;
        // any other result goes to the default handling.
        if (!m_store.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // consent

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData data) {
        // Consent handling is left wholly to ProviderManager, which gets this activity along with
        // the library's preparation data.
        ProviderManager.getInstance().onConsentNeedsToBeRequested(this, data);
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState) {
        ProviderManager.getInstance().onConsentInfoUpdate(this, consentState, isNewState);
    }

    // ad manager events

    @Override public void onInitialize() { enqueueUserEvent("onInitialize", ""); }
    /**
     * Events with no payload pass an empty string, so native code gets a non-null data argument
     * from these calls.
     */
    @Override public void onMediationServerSuccess() { enqueueUserEvent("onMediationServerSuccess", ""); }
    @Override public void onMediationServerError(String errorMessage) { enqueueUserEvent("onMediationServerError", errorMessage); }
    @Override public void onCrossPromoServerSuccess() { enqueueUserEvent("onCrossPromoServerSuccess", ""); }
    @Override public void onCrossPromoServerError(String errorMessage) { enqueueUserEvent("onCrossPromoServerError", errorMessage); }
    @Override public void onCrossPromoWallReady() { enqueueUserEvent("onCrossPromoWallReady", ""); }
    @Override public void onCrossPromoWallUnavailable() { enqueueUserEvent("onCrossPromoWallUnavailable", ""); }
    @Override public void onCrossPromoWallOpened() { enqueueUserEvent("onCrossPromoWallOpened", ""); }
    @Override public void onCrossPromoWallClosed() { enqueueUserEvent("onCrossPromoWallClosed", ""); }
    @Override public void onCrossPromoWallFailedToShow() { enqueueUserEvent("onCrossPromoWallFailedToShow", ""); }
    @Override public void onAppRatingAccepted() { enqueueUserEvent("onAppRatingAccepted", ""); }
    @Override public void onAppRatingDeclined() { enqueueUserEvent("onAppRatingDeclined", ""); }
    @Override public void onInterstitialOpened(String placementId) { enqueueUserEvent("onInterstitialOpened", placementId); }
    @Override public void onInterstitialClosed(String placementId) { enqueueUserEvent("onInterstitialClosed", placementId); }
    @Override public void onInterstitialTapped(String placementId) { enqueueUserEvent("onInterstitialTapped", placementId); }
    @Override public void onInterstitialFailedToShow(String placementId) { enqueueUserEvent("onInterstitialFailedToShow", placementId); }
    /**
     * The connection flag is appended as text, so placement "p" while offline becomes "p:false"; a
     * colon inside a placement id makes the data readable only by splitting at the last colon.
     */
    @Override public void onInterstitialFailedToFill(String placementId, boolean isNetworkConnected) { enqueueUserEvent("onInterstitialFailedToFill", placementId + ":" + isNetworkConnected); }
    @Override public void onRewardedAdOpened(String placementId) { enqueueUserEvent("onRewardedAdOpened", placementId); }
    @Override public void onRewardedAdClosed(String placementId) { enqueueUserEvent("onRewardedAdClosed", placementId); }
    @Override public void onRewardedAdTapped(String placementId) { enqueueUserEvent("onRewardedAdTapped", placementId); }
    @Override public void onRewardedAdFailedToShow(String placementId) { enqueueUserEvent("onRewardedAdFailedToShow", placementId); }
    @Override public void onRewardedAdFailedToFill(String placementId, boolean isNetworkConnected) { enqueueUserEvent("onRewardedAdFailedToFill", placementId + ":" + isNetworkConnected); }
    @Override public void onRewardGranted(String placementId) { enqueueUserEvent("onRewardGranted", placementId); }
}
