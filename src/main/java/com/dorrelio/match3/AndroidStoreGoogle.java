/*
 * Implements the store contract on top of an IabHelper billing helper. The constructor reads a key
 * from application metadata, transforms it and starts asynchronous setup, and the setup listener
 * sets the two volatile availability flags. A product info request queues a full SKU (prefix plus
 * "." plus product name) and starts at most one inventory query at a time. That query's listener
 * fills the price, currency and micros maps keyed by SKU, then drains the queue as events on the
 * activity. Purchases launch on the UI thread and report back through a listener that stores
 * tokens by short product name and consumes coin packs. Code that touches the request queue or the
 * refresh state synchronizes on the helper object.
 */
package com.dorrelio.match3;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.dorrelio.grumpy.Log;
import com.dorrelio.match3.util.IabHelper;
import com.dorrelio.match3.util.IabResult;
import com.dorrelio.match3.util.Inventory;
import com.dorrelio.match3.util.Purchase;
import com.dorrelio.match3.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AndroidStoreGoogle extends AndroidStore {
    private static final String CLASS_TAG = "Grumpy.Google";

    private MainActivity m_activity = null;

    // billing parameters
    private static String m_base64EncodedPublicKey = null;
    /**
     * SKU prefix, replaced by the package name only when a non-empty key was obtained; every SKU
     * is built as this prefix, a dot and the short product name.
     */
    private static String m_skuBase = "com.testing";
    /**
     * Short names that every inventory query asks about and checks for restorable purchases; names
     * starting with "coinpack" are consumed after purchase or restore.
     */
    private static final String m_productName[] = {
            "removeads",
            "coinpack1",
            "coinpack2",
            "coinpack3",
            "coinpack4",
            "doublerewards",
            "vipclub",
    };
    /**
     * Set once setup finishes, whether it succeeded or not, so callers can tell "still starting"
     * from "finished but unavailable".
     */
    private volatile boolean m_iabInitialized = false;
    /**
     * True only when setup succeeded; the volatile flags make writes from the setup callback
     * visible to callers on other threads.
     */
    private volatile boolean m_iabAvailable = false;
    private IabHelper m_iabHelper = null;
    /**
     * Refresh state: 0 means no query yet, 1 a query in flight, 2 the last query failed, and 3 the
     * inventory is loaded.
     */
    private volatile int m_iabInventoryRefreshState = 0;
    /**
     * Full SKUs waiting to be answered; executeProductInfoRequests drains this queue.
     */
    private List<String> m_productInfoRequestList = new ArrayList<String>();
    /**
     * This map and the next two are keyed by full SKU and filled only by a successful inventory
     * query.
     */
    private Map<String, String> m_localizedPriceMap = new HashMap<String, String>();
    private Map<String, String> m_currencyCodeMap = new HashMap<String, String>();
    private Map<String, Integer> m_currencyAmount = new HashMap<String, Integer>();
    /**
     * Keyed by short product name, unlike the price maps, and filled only by the purchase flow,
     * not by restored purchases.
     */
    private Map<String, String> m_lastPurchaseTokenMap = new HashMap<String, String>();

    public AndroidStoreGoogle(MainActivity activity) {
        super(activity);
        m_activity = activity;
        String key = null;
        try {
            // Any failure here, including a missing metadata bundle, leaves key null, and billing
            // then stays off.
            key = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("dgkey2");
        }
        catch (Exception e) {}
        if (key != null) {
            // the stored key has its letters mirrored and their case swapped
            byte[] rawKey = key.getBytes();
            // Worked example: 'B' (66) becomes 'z' - 1 = 'y', and 'y' (121) becomes 'Z' - 24 =
            // 'B'; digits, '+', '/' and '=' pass through unchanged.
            for (int i = 0; i < rawKey.length; i++) {
                if (rawKey[i] >= 65 && rawKey[i] <= 90) {
                    rawKey[i] = (byte)('z' - (rawKey[i] - 'A'));
                    continue;
                }
                if (rawKey[i] >= 97 && rawKey[i] <= 122) {
                    rawKey[i] = (byte)('Z' - (rawKey[i] - 'a'));
                    continue;
                }
            }
            try {
                // If decoding throws, the key is reset to null, so the check below skips billing
                // setup.
                m_base64EncodedPublicKey = new String(rawKey, "ISO_8859_1");
            }
            catch (Exception e) { m_base64EncodedPublicKey = null; }
        }
        // Without a non-empty key, m_iabHelper stays null and m_iabAvailable stays false, so
        // isEnabled, the request method and the purchase methods all return false.
        if (m_base64EncodedPublicKey != null && m_base64EncodedPublicKey.length() != 0) {
            m_skuBase = m_activity.getPackageName();
            Log.v(CLASS_TAG, "Initialize purchases with package name: " + m_skuBase);
            try {
                m_iabHelper = new IabHelper(m_activity, m_base64EncodedPublicKey);
                if (m_iabHelper != null) {
                    // Setup completes asynchronously; until the listener runs, isInitialized
                    // returns false and the request and purchase methods return false.
                    m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (result.isSuccess()) {
                                Log.v(CLASS_TAG, "Google in-app billing initialized successfully");
                                m_iabAvailable = true;
                                m_iabInitialized = true;
                            }
                            else {
                                Log.e(CLASS_TAG, "Error initializing Google in-app billing: " + result.getMessage());
                                m_iabAvailable = false;
                                m_iabInitialized = true;
                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                Log.e(CLASS_TAG, "exception while initializing purchases: " + e.toString());
                e.printStackTrace();
            }
            catch (Error e) {
                Log.e(CLASS_TAG, "error while initializing purchases: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * After disposal both references are null, so onActivityResult, isEnabled and the request and
     * purchase methods return false from then on.
     */
    @Override
    public void onDestroy() {
        if (m_iabHelper != null) {
            m_iabHelper.dispose();
            m_iabHelper = null;
        }
        m_activity = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_iabHelper != null) {
            return m_iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isInitialized() {
        return m_iabInitialized;
    }

    @Override
    public boolean isEnabled() {
        if (!m_iabAvailable || m_iabHelper == null) {
            return false;
        }
        if (m_base64EncodedPublicKey == null || m_base64EncodedPublicKey.length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public Integer needProductInfoBeforePurchase() {
        return 0;
    }

    @Override
    public boolean areSubscriptionsSupported() {
        return true;
    }

    @Override
    public boolean requestStoreProductInfo(String productName) {
        if (!m_iabAvailable || m_activity == null || m_iabHelper == null) {
            Log.v(CLASS_TAG, "purchasing is not available");
            return false;
        }
        synchronized(m_iabHelper) {
            try {
                String sku = m_skuBase + "." + productName;
                Log.d(CLASS_TAG, "requestInAppPurchaseInfo: " + sku);
                m_productInfoRequestList.add(sku);
                if (m_iabInventoryRefreshState >= 2) {
                    executeProductInfoRequests();
                }
                else if (m_iabInventoryRefreshState != 0) {
                    // already running, new request added
                }
                else {
                    m_iabInventoryRefreshState = 1;
                    // The query asks about every SKU built from m_productName rather than just the
                    // requested one, so a single refresh serves all later requests.
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            List<String> additionalSkus = new ArrayList<String>();
                            for (int i = 0; i < m_productName.length; i++) {
                                additionalSkus.add(m_skuBase + "." + m_productName[i]);
                            }
                            m_iabHelper.queryInventoryAsync(true, additionalSkus, m_onGotInventoryListener);
                            Log.v(CLASS_TAG, "begin inventory refresh request");
                        }
                    });
                }
            }
            catch (Exception e) {
                Log.e(CLASS_TAG, "exception in requestStoreProductInfo: " + e.toString(), e);
                return false;
            }
        }
        return true;
    }

    IabHelper.QueryInventoryFinishedListener m_onGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure the state becomes 2; on success the maps are filled, the state becomes 3 and
        // owned products are restored. In either case, draining the queue is posted to the UI
        // thread so that waiting requests get an answer.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            synchronized(m_iabHelper) {
                Log.v(CLASS_TAG, "product information result: " + result);
                if (result.isFailure()) {
                    Log.v(CLASS_TAG, "request for product inventory failed");
                    m_iabInventoryRefreshState = 2;
                }
                else {
                    try {
                        Map<String, SkuDetails> inventoryMap = inventory.getSkuMap();
                        Log.v(CLASS_TAG, "inventory received");
                        for (Map.Entry<String, SkuDetails> entry : inventoryMap.entrySet()) {
                            String sku = entry.getValue().getSku();
                            String price = entry.getValue().getPrice();
                            String currencyCode = entry.getValue().getPriceCurrencyCode();
                            int amount = entry.getValue().getPriceAmountMicros();
                            Log.v(CLASS_TAG, "received data for " + sku + ", price is " + price + ", currency code " + currencyCode + ", micros " + amount);
                            m_localizedPriceMap.put(sku, price);
                            m_currencyCodeMap.put(sku, currencyCode);
                            m_currencyAmount.put(sku, new Integer(amount));
                        }
                        Log.v(CLASS_TAG, "inventory processed");
                        m_iabInventoryRefreshState = 3;
                        // check for existing purchases that need to be restored
                        for (int i = 0; i < m_productName.length; i++) {
                            // Every owned product in the list is reported as restored on each
                            // successful refresh, and coin packs are then consumed asynchronously.
                            if (inventory.hasPurchase(m_skuBase + "." + m_productName[i])) {
                                m_activity.enqueueUserEvent("iapPurchaseRestored", m_productName[i]);
                                // consume coin packs so they can be bought again
                                if (m_productName[i].startsWith("coinpack")) {
                                    Log.v(CLASS_TAG, "consume: " + m_productName[i]);
                                    m_iabHelper.consumeAsync(inventory.getPurchase(m_skuBase + "." + m_productName[i]), m_purchaseConsumedListener);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.v(CLASS_TAG, "exception processing inventory response: " + e.toString());
                        e.printStackTrace();
                        // An exception after some prices were stored still marks the refresh as
                        // failed, so the drain reports an error instead of the partial data.
                        m_iabInventoryRefreshState = 2;
                    }
                }
                if (m_activity != null) {
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            executeProductInfoRequests();
                        }
                    });
                }
            }
        }
    };

    /**
     * In state 2 a single "iapDataError" event is sent and the queue is not cleared. Otherwise
     * each queued SKU gets one event and the queue is emptied. For example, for a queue of
     * prefix.coinpack1 and prefix.other where only coinpack1 has a price, the events are
     * "iapDataReceived" with "coinpack1" and then "iapDataError".
     */
    void executeProductInfoRequests() {
        synchronized(m_iabHelper) {
            if (m_iabInventoryRefreshState == 2) {
                m_activity.enqueueUserEvent("iapDataError", "");
            }
            else {
                Iterator<String> iter = m_productInfoRequestList.iterator();
                while (iter.hasNext()) {
                    String sku = iter.next();
                    String localizedPrice = null;
                    try { localizedPrice = m_localizedPriceMap.get(sku); }
                    catch (Exception e) {}
                    if (localizedPrice != null) {
                        Log.v(CLASS_TAG, "report information for product " + sku);
                        String skuBasePlus = m_skuBase + ".";
                        // Strips the prefix so the event carries the short name the game used in
                        // its request.
                        if (sku.startsWith(skuBasePlus)) {
                            m_activity.enqueueUserEvent("iapDataReceived", sku.substring(skuBasePlus.length()));
                        }
                    }
                    else {
                        Log.v(CLASS_TAG, "missing information for product " + sku);
                        m_activity.enqueueUserEvent("iapDataError", "");
                    }
                }
                m_productInfoRequestList.clear();
            }
        }
    }

    @Override
    public boolean purchaseStoreProduct(String productName) {
        if (!m_iabAvailable || m_activity == null || m_iabHelper == null) {
            Log.v(CLASS_TAG, "purchasing is not available");
            return false;
        }
        try {
            final String curSku = m_skuBase + "." + productName;
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.v(CLASS_TAG, "begin purchase request for " + curSku);
                    try {
                        // Subscriptions share this request code, so both kinds of flow finish
                        // through onActivityResult and the same listener.
                        m_iabHelper.launchPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
                    }
                    catch (Exception e) {
                        Log.e(CLASS_TAG, "exception launching purchase flow: " + e.toString(), e);
                        m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e(CLASS_TAG, "exception in purchaseStoreProduct: " + e.toString(), e);
            return false;
        }
        return true;
    }

    @Override
    public boolean subscribeToStoreProduct(String productName) {
        if (!m_iabAvailable || m_activity == null || m_iabHelper == null) {
            Log.v(CLASS_TAG, "purchasing is not available");
            return false;
        }
        try {
            final String curSku = m_skuBase + "." + productName;
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.v(CLASS_TAG, "begin subscription request for " + curSku);
                    try {
                        m_iabHelper.launchSubscriptionPurchaseFlow(m_activity, curSku, 10001, m_onPurchaseFinishedListener, "");
                    }
                    catch (Exception e) {
                        Log.e(CLASS_TAG, "exception launching subscription flow: " + e.toString(), e);
                        m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e(CLASS_TAG, "exception in subscribeToStoreProduct: " + e.toString(), e);
            return false;
        }
        return true;
    }

    IabHelper.OnIabPurchaseFinishedListener m_onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failure events are posted to the UI thread, with response 7 reported as
        // "iapAlreadyOwned" and every other failure as "iapPurchaseFailed". On success, for
        // example with prefix.coinpack2, the short name "coinpack2" is derived, its token is
        // stored, "iapPurchaseSuccessful" is sent and the purchase is consumed. A SKU without the
        // prefix produces no event at all.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.v(CLASS_TAG, "Purchase result: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                if (result.getResponse() == 7) {
                    Log.v(CLASS_TAG, "product already owned");
                    if (m_activity != null) {
                        m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.v(CLASS_TAG, "report purchase as already owned");
                                m_activity.enqueueUserEvent("iapAlreadyOwned", "");
                            }
                        });
                    }
                }
                else {
                    Log.v(CLASS_TAG, "purchasing failure");
                    if (m_activity != null) {
                        m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.v(CLASS_TAG, "report purchase failure");
                                m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                            }
                        });
                    }
                }
                return;
            }
            Log.v(CLASS_TAG, "successful purchase response received");
            try {
                String sku = purchase.getSku();
                Log.v(CLASS_TAG, "purchase successful for " + sku);
                String skuBasePlus = m_skuBase + ".";
                if (sku.startsWith(skuBasePlus)) {
                    String productName = sku.substring(skuBasePlus.length());
                    // A failure to read the token is only logged, and the purchase is still
                    // reported as successful.
                    try { m_lastPurchaseTokenMap.put(productName, purchase.getToken()); }
                    catch (Throwable t) { Log.e(CLASS_TAG, "error getting purchase token: " + t.toString(), t); }
                    m_activity.enqueueUserEvent("iapPurchaseSuccessful", productName);
                    // consume the purchase to make it repeatable
                    if (productName.startsWith("coinpack")) {
                        Log.v(CLASS_TAG, "consume: " + sku);
                        // The result of consumption reaches m_purchaseConsumedListener, which only
                        // logs it.
                        m_iabHelper.consumeAsync(purchase, m_purchaseConsumedListener);
                    }
                }
            }
            catch (Exception e) {
                Log.v(CLASS_TAG, "exception processing successful purchase response: " + e.toString());
                e.printStackTrace();
                if (m_activity != null) {
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.v(CLASS_TAG, "report purchase failure");
                            m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                        }
                    });
                }
            }
        }
    };

    /**
     * Logs the SKU without checking the result, so a failed consumption goes unreported to the
     * game.
     */
    IabHelper.OnConsumeFinishedListener m_purchaseConsumedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.v(CLASS_TAG, "purchase consumed: " + purchase.getSku());
        }
    };

    @Override
    public String getStoreProductPrice(String productName) {
        String localizedPrice = "N/A";
        try {
            String fullProductName = m_skuBase + "." + productName;
            localizedPrice = m_localizedPriceMap.get(fullProductName);
            if (localizedPrice == null) {
                localizedPrice = "N/A";
                Log.d(CLASS_TAG, "unknown sku: " + productName);
            }
        }
        catch (Exception e) {
            Log.e(CLASS_TAG, "exception in getStoreProductPrice: " + e.toString());
            e.printStackTrace();
        }
        return localizedPrice;
    }

    @Override
    public String getStoreProductPriceCurrencyCode(String productName) {
        // Falls back to "USD" when no currency code is stored for the SKU.
        String currencyCode = "USD";
        try {
            String fullProductName = m_skuBase + "." + productName;
            currencyCode = m_currencyCodeMap.get(fullProductName);
            if (currencyCode == null) {
                currencyCode = "USD";
            }
        }
        catch (Exception e) {
            Log.e(CLASS_TAG, "exception in getStoreProductPriceCurrencyCode: " + e.toString());
            e.printStackTrace();
        }
        return currencyCode;
    }

    @Override
    public int getStoreProductPriceAmountMicros(String productName) {
        // This fallback is returned whenever no micros amount has been stored for the SKU.
        int amount = 1990000;
        try {
            String fullProductName = m_skuBase + "." + productName;
            Integer storedAmount = m_currencyAmount.get(fullProductName);
            if (storedAmount != null) {
                amount = storedAmount;
            }
        }
        catch (Exception e) {
            Log.e(CLASS_TAG, "exception in getStoreProductPriceAmountMicros: " + e.toString());
            e.printStackTrace();
        }
        return amount;
    }

    @Override
    public String getLastPurchaseToken(String productName) {
        String token = null;
        try {
            if (m_lastPurchaseTokenMap.containsKey(productName)) {
                token = m_lastPurchaseTokenMap.get(productName);
            }
            else {
                Log.e(CLASS_TAG, "purchase token not found for sku: " + productName);
            }
        }
        catch (Throwable t) {
            Log.e(CLASS_TAG, "error in getLastPurchaseToken: " + t.toString(), t);
        }
        return token;
    }
}
