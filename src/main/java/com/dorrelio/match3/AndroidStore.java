/*
 * Defines what a store backend provides to the game: setup and availability checks, product info
 * requests, purchases and subscriptions, price lookups by short product name, and forwarding of
 * the activity's lifecycle and result callbacks. The base constructor takes the activity but keeps
 * nothing, so each subclass stores what it needs.
 */
package com.dorrelio.match3;

import android.app.Activity;
import android.content.Intent;

public abstract class AndroidStore {

    public AndroidStore(Activity activity) { }

    public abstract boolean isInitialized();
    public abstract boolean isEnabled();
    /**
     * Subclasses choose the returned value; the Google backend always returns 0.
     */
    public abstract Integer needProductInfoBeforePurchase();
    public abstract boolean areSubscriptionsSupported();
    public abstract boolean requestStoreProductInfo(String productName);
    public abstract boolean purchaseStoreProduct(String productName);
    public abstract boolean subscribeToStoreProduct(String productName);
    public abstract String getStoreProductPrice(String productName);
    public abstract String getStoreProductPriceCurrencyCode(String productName);
    public abstract int getStoreProductPriceAmountMicros(String productName);
    public abstract String getLastPurchaseToken(String productName);

    /**
     * Returns whether the store consumed the activity result, so the caller knows whether to
     * handle it itself.
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onDestroy();
}
