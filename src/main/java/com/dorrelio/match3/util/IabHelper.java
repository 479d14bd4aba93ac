/*
 * Client for the in-app billing service bound from the Play Store package. startSetup binds and
 * checks support; after that, inventory queries, consumption and purchase flows can run. Inventory
 * and consume calls run on one daemon worker that reads the volatile service reference and posts
 * results back through onMainThread. Purchase flows ask for the buy intent on the caller's thread
 * and finish when the activity passes its result to handleActivityResult. Each purchase must
 * verify against the app's public key before it is accepted. dispose unbinds, stops the worker and
 * drops results not yet delivered.
 */
package com.dorrelio.match3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dorrelio.grumpy.Log;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the Play Store's in-app billing service (a bound service, billing API version 3).
 * Service calls for inventory and consumption run on one background thread, one at a time; every
 * listener is called on the main thread. After dispose no listener is called any more.
 *
 * Result codes: those of the billing service (0 OK, 1 user cancelled, 3 billing unavailable,
 * 4 item unavailable, 5 developer error, 6 error, 7 item already owned, 8 item not owned) and the
 * helper's own negative codes below.
 */
public class IabHelper {
    private static final String CLASS_TAG = "Grumpy.IabHelper";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * Largest number of SKUs that querySkuDetails puts in one getSkuDetails request.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // the helper's own result codes
    private static final int ERR_REMOTE_EXCEPTION = -1001;
    private static final int ERR_BAD_RESPONSE = -1002;
    private static final int ERR_VERIFICATION_FAILED = -1003;
    private static final int ERR_SEND_INTENT_FAILED = -1004;
    private static final int ERR_UNKNOWN_ACTIVITY_RESULT = -1005;
    private static final int ERR_SUBSCRIPTIONS_UNAVAILABLE = -1006;
    private static final int ERR_NOT_CONSUMABLE = -1007;
    /**
     * Catches any other RuntimeException in the inventory worker, so a malformed reply still ends
     * in a listener call.
     */
    private static final int ERR_UNEXPECTED = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** The inventory is null when the result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** The purchase is null when the result is a failure. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context m_context;
    private final String m_packageName;
    private final String m_base64PublicKey;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs tasks in submission order, so inventory queries and consumes never
     * overlap. As a daemon thread it does not keep the process alive.
     */
    private final ExecutorService m_worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "IabHelper");
        thread.setDaemon(true);
        return thread;
    });

    private ServiceConnection m_connection = null;
    private boolean m_bound = false;
    /**
     * Written on the main thread by the connection callbacks and dispose, and read on the worker.
     * Volatile makes each read see the latest value. Callers copy it to a local, so the check and
     * the use see the same object.
     */
    private volatile IInAppBillingService m_service = null;
    /**
     * Decided in checkBillingSupport. While it is false, inventory covers only in-app items and
     * subscription flows fail with -1006.
     */
    private volatile boolean m_subscriptionsSupported = false;
    /**
     * Volatile because worker tasks and posted main-thread tasks check it to drop work after
     * dispose.
     */
    private volatile boolean m_disposed = false;

    // the purchase flow waiting for its activity result
    private int m_purchaseRequestCode = 0;
    /**
     * Kept with the request code so that handleActivityResult can build the Purchase with the item
     * type that was bought.
     */
    private String m_purchaseItemType = null;
    private OnIabPurchaseFinishedListener m_purchaseListener = null;

    /**
     * The key string is kept as given and decoded anew on each verification.
     */
    public IabHelper(Context context, String base64PublicKey) {
        m_context = context;
        m_packageName = context.getPackageName();
        m_base64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service and reports to the listener once it has connected and been
     * checked. Without a billing service on the device the listener is called before this returns,
     * with response 3 (billing unavailable).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A disposed helper cannot be set up again; a new instance is needed.
        if (m_disposed) {
            throw new IllegalStateException("IabHelper was disposed");
        }
        // m_connection doubles as the started flag. It is set below before binding and cleared
        // only by dispose, so a second call throws even after a failed bind.
        if (m_connection != null) {
            throw new IllegalStateException("IabHelper setup was already started");
        }
        m_connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so the listener is not
                // called on a disposed helper.
                if (m_disposed) {
                    return;
                }
                m_service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result = checkBillingSupport();
                Log.v(CLASS_TAG, "setup finished: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(CLASS_TAG, "billing service disconnected");
                // Only the service reference is cleared, and later calls fail with response 3. If
                // the system reconnects, onServiceConnected runs again and calls the setup
                // listener again.
                m_service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        // Binding is tried only when the Play Store package resolves the bind action; otherwise
        // m_bound stays false and the unavailable result below is sent at once.
        List<ResolveInfo> services = m_context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()) {
            try {
                m_bound = m_context.bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
            }
            catch (SecurityException e) {
                Log.e(CLASS_TAG, "not allowed to bind to the billing service", e);
            }
        }
        // A false bindService result or a SecurityException also lands here, so the listener gets
        // the unavailable result instead of waiting for a connection that will not come.
        if (!m_bound) {
            Log.v(CLASS_TAG, "billing service unavailable on this device");
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
            }
        }
    }

    /** Unbinds from the billing service. Results still pending are dropped. */
    public void dispose() {
        if (m_disposed) {
            return;
        }
        m_disposed = true;
        // Unbinds only if the bind succeeded; unbindService throws IllegalArgumentException for a
        // connection it does not know, which is logged and ignored.
        if (m_bound) {
            try {
                m_context.unbindService(m_connection);
            }
            catch (IllegalArgumentException e) {
                Log.e(CLASS_TAG, "unbinding the billing service failed", e);
            }
            m_bound = false;
        }
        m_connection = null;
        m_service = null;
        m_purchaseListener = null;
        // shutdown lets a queued or running task finish, but onMainThread drops its result because
        // m_disposed is set. removeCallbacksAndMessages also clears results that were already
        // posted.
        m_worker.shutdown();
        m_mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the outcome of a purchase flow started by this helper. Returns false when the request
     * code is not that of the pending flow; otherwise reports to the flow's listener and returns
     * true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code must match the pending flow, so results of other activities return
        // false and go to the caller's own handling.
        if (m_disposed || m_purchaseListener == null || requestCode != m_purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // Cleared before any report, so each flow reports at most once, even if the listener
        // starts a new flow.
        m_purchaseListener = null;
        // With no data only the activity result is left: RESULT_CANCELED means the user backed
        // out, and anything else is a bad response.
        if (data == null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled"), null);
            }
            else {
                listener.onIabPurchaseFinished(new IabResult(ERR_BAD_RESPONSE, "Purchase result has no data"), null);
            }
            return true;
        }
        // The service code is checked before the activity result, so a code such as 7 (item
        // already owned) is reported as itself even when the activity result is CANCELED.
        int response = responseCode(data.getExtras());
        if (response != RESPONSE_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
            return true;
        }
        // The service code is OK but the activity result is not: CANCELED still counts as the user
        // cancelling, and any other value is reported as -1005 with the value in the message.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_CANCELED) {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled"), null);
            }
            else {
                listener.onIabPurchaseFinished(new IabResult(ERR_UNKNOWN_ACTIVITY_RESULT, "Unknown purchase activity result " + resultCode), null);
            }
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(ERR_BAD_RESPONSE, "Purchase data or signature missing"), null);
            return true;
        }
        // The purchase JSON must verify against the app key before it is parsed or reported as
        // bought.
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(ERR_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsing comes after verification; a JSON error here is logged and reported as -1002.
            purchase = new Purchase(m_purchaseItemType, purchaseData, signature);
        }
        catch (JSONException e) {
            Log.e(CLASS_TAG, "unreadable purchase data", e);
            listener.onIabPurchaseFinished(new IabResult(ERR_BAD_RESPONSE, "Unreadable purchase data"), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), purchase);
        return true;
    }

    /**
     * Loads owned purchases and, if querySkuDetails is set, the details of the owned SKUs and of
     * moreSkus (looked up as both item types, so subscriptions among them are found too).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        if (m_disposed) {
            return;
        }
        // The list is copied on the calling thread, so later changes by the caller cannot reach
        // the worker; null becomes an empty list.
        final List<String> extraSkus = moreSkus == null ? Collections.<String>emptyList() : new ArrayList<String>(moreSkus);
        m_worker.execute(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                result = queryInventory(inventory, querySkuDetails, extraSkus);
            }
            catch (RemoteException e) {
                // Each failure maps to one helper code: RemoteException to -1001, JSONException to
                // -1002, any other RuntimeException to -1008. A throwing query therefore still
                // ends in a listener call.
                Log.e(CLASS_TAG, "billing service failed while querying inventory", e);
                result = new IabResult(ERR_REMOTE_EXCEPTION, "Remote exception while querying inventory");
            }
            catch (JSONException e) {
                Log.e(CLASS_TAG, "unreadable inventory data", e);
                result = new IabResult(ERR_BAD_RESPONSE, "Unreadable inventory data");
            }
            catch (RuntimeException e) {
                Log.e(CLASS_TAG, "unexpected error while querying inventory", e);
                result = new IabResult(ERR_UNEXPECTED, "Unexpected error while querying inventory");
            }
            final IabResult finalResult = result;
            // The inventory is handed out only on success; one left partly filled by a failure is
            // discarded.
            final Inventory finalInventory = result.isSuccess() ? inventory : null;
            onMainThread(() -> {
                if (listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        });
    }

    /** Consumes an in-app purchase so it can be bought again. Subscriptions cannot be consumed. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (m_disposed) {
            return;
        }
        // Queued behind any running inventory query on the same worker, so a consume and a query
        // never use the service at the same time.
        m_worker.execute(() -> {
            IabResult result;
            try {
                result = consume(purchase);
            }
            catch (RemoteException e) {
                Log.e(CLASS_TAG, "billing service failed while consuming " + purchase.getSku(), e);
                result = new IabResult(ERR_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
            }
            final IabResult finalResult = result;
            onMainThread(() -> {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, finalResult);
                }
            });
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the Play Store's buy screen. Its outcome comes back through handleActivityResult;
     * failures to start it are reported to the listener right away.
     */
    @SuppressWarnings("deprecation")
    private void launchFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (m_disposed) {
            return;
        }
        // The service reference is read once, so a disconnect during this call cannot change the
        // object used below.
        IInAppBillingService service = m_service;
        IabResult failure = null;
        if (service == null) {
            failure = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");
        }
        else if (ITEM_TYPE_SUBS.equals(itemType) && !m_subscriptionsSupported) {
            failure = new IabResult(ERR_SUBSCRIPTIONS_UNAVAILABLE, "Subscriptions are not available");
        }
        else {
            try {
                // Runs on the calling thread, not the worker, and the buy screen is started from
                // the given activity right after.
                Bundle buyBundle = service.getBuyIntent(API_VERSION, m_packageName, sku, itemType, extraData);
                int response = responseCode(buyBundle);
                PendingIntent buyIntent = buyBundle == null ? null : (PendingIntent)buyBundle.getParcelable("BUY_INTENT");
                if (response != RESPONSE_OK) {
                    failure = new IabResult(response, "Unable to buy " + sku);
                }
                else if (buyIntent == null) {
                    failure = new IabResult(ERR_BAD_RESPONSE, "No buy intent for " + sku);
                }
                else {
                    // The pending flow is recorded before the screen starts so that
                    // handleActivityResult can match it. A new flow replaces any flow still
                    // pending.
                    m_purchaseRequestCode = requestCode;
                    m_purchaseItemType = itemType;
                    m_purchaseListener = listener;
                    activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                }
            }
            catch (IntentSender.SendIntentException e) {
                Log.e(CLASS_TAG, "could not start the buy intent for " + sku, e);
                // The pending flow was recorded just before the failed start, so it is cleared to
                // keep handleActivityResult from claiming a result for it.
                m_purchaseListener = null;
                failure = new IabResult(ERR_SEND_INTENT_FAILED, "Could not start the purchase screen");
            }
            catch (RemoteException e) {
                Log.e(CLASS_TAG, "billing service failed while buying " + sku, e);
                failure = new IabResult(ERR_REMOTE_EXCEPTION, "Remote exception while buying " + sku);
            }
        }
        // Failures go through onMainThread, so on the main thread the listener is called before
        // launchFlow returns, and from another thread it is posted.
        if (failure != null) {
            Log.v(CLASS_TAG, "purchase flow for " + sku + " failed: " + failure);
            final IabResult result = failure;
            onMainThread(() -> {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
        }
    }

    /** Called once connected, on the main thread. */
    private IabResult checkBillingSupport() {
        IInAppBillingService service = m_service;
        if (service == null) {
            return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");
        }
        try {
            // In-app support at version 3 is required; any other code fails setup with that code,
            // and subscriptions are then not checked.
            int response = service.isBillingSupported(API_VERSION, m_packageName, ITEM_TYPE_INAPP);
            if (response != RESPONSE_OK) {
                return new IabResult(response, "In-app billing version 3 not supported");
            }
            // A failed subscriptions check does not fail setup; it only turns subscriptions off.
            m_subscriptionsSupported = service.isBillingSupported(API_VERSION, m_packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
            return new IabResult(RESPONSE_OK, "Setup successful, subscriptions " + (m_subscriptionsSupported ? "supported" : "not supported"));
        }
        catch (RemoteException e) {
            Log.e(CLASS_TAG, "billing service failed during setup", e);
            return new IabResult(ERR_REMOTE_EXCEPTION, "Remote exception during setup");
        }
    }

    /** Runs on the worker thread. */
    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
        IInAppBillingService service = m_service;
        if (service == null) {
            return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");
        }
        // Subscriptions are queried, after in-app items, only if setup found them supported.
        List<String> itemTypes = m_subscriptionsSupported ? Arrays.asList(ITEM_TYPE_INAPP, ITEM_TYPE_SUBS) : Arrays.asList(ITEM_TYPE_INAPP);
        for (String itemType : itemTypes) {
            // Filled with this type's owned SKUs in order and without duplicates, then joined by
            // the extra SKUs, so each SKU is asked for once per type. An extra SKU that is already
            // owned keeps its owned position.
            Set<String> skus = new LinkedHashSet<String>();
            IabResult result = queryPurchases(service, itemType, inventory, skus);
            // The first failure ends the whole query; purchases already added stay in the
            // inventory, which the caller then discards.
            if (result.isFailure()) {
                return result;
            }
            if (querySkuDetails) {
                skus.addAll(moreSkus);
                // When subscriptions are supported, the extra SKUs are sent with both item types.
                result = querySkuDetails(service, itemType, new ArrayList<String>(skus), inventory);
                if (result.isFailure()) {
                    return result;
                }
            }
        }
        return new IabResult(RESPONSE_OK, "Inventory refresh successful");
    }

    /** Adds the verified purchases of one item type to the inventory and their SKUs to ownedSkus. */
    private IabResult queryPurchases(IInAppBillingService service, String itemType, Inventory inventory, Set<String> ownedSkus) throws RemoteException, JSONException {
        // getPurchases pages its results: a null token asks for the first page, and each reply's
        // INAPP_CONTINUATION_TOKEN asks for the next, until the token is null or empty.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, m_packageName, itemType, continuationToken);
            if (owned == null) {
                return new IabResult(ERR_BAD_RESPONSE, "No answer when querying owned " + itemType + " items");
            }
            int response = responseCode(owned);
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error querying owned " + itemType + " items");
            }
            List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel, entry i of the signatures belonging to entry i of the
            // data, so lists of unequal length make the reply unusable.
            if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
                return new IabResult(ERR_BAD_RESPONSE, "Incomplete list of owned " + itemType + " items");
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                // A single purchase that fails verification fails the whole query rather than
                // being skipped.
                if (!verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    return new IabResult(ERR_VERIFICATION_FAILED, "Signature verification failed for an owned " + itemType + " item");
                }
                Purchase purchase = new Purchase(itemType, purchaseData.get(i), signatures.get(i));
                inventory.addPurchase(purchase);
                ownedSkus.add(purchase.getSku());
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return new IabResult(RESPONSE_OK, "Owned " + itemType + " items loaded");
    }

    /** Asks for the details of the SKUs in batches of SKU_DETAILS_BATCH and adds them to the inventory. */
    private IabResult querySkuDetails(IInAppBillingService service, String itemType, List<String> skus, Inventory inventory) throws RemoteException, JSONException {
        // For example, 45 SKUs give requests for indexes 0-19, 20-39 and 40-44; an empty list
        // sends no request and succeeds.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle request = new Bundle();
            // The subList view is copied into an ArrayList, as putStringArrayList requires.
            request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle reply = service.getSkuDetails(API_VERSION, m_packageName, itemType, request);
            if (reply == null) {
                return new IabResult(ERR_BAD_RESPONSE, "No answer when querying " + itemType + " SKU details");
            }
            int response = responseCode(reply);
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error querying " + itemType + " SKU details");
            }
            List<String> details = reply.getStringArrayList("DETAILS_LIST");
            if (details == null) {
                return new IabResult(ERR_BAD_RESPONSE, "No " + itemType + " SKU details in answer");
            }
            for (String json : details) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(RESPONSE_OK, itemType + " SKU details loaded");
    }

    /** Runs on the worker thread. */
    private IabResult consume(Purchase purchase) throws RemoteException {
        IInAppBillingService service = m_service;
        if (service == null) {
            return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");
        }
        // A subscription is refused with -1007 before any service call is made.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(ERR_NOT_CONSUMABLE, "Only in-app items can be consumed, not " + purchase.getItemType());
        }
        // A missing or empty token is caught here instead of being sent to the service.
        String token = purchase.getToken();
        if (token == null || token.isEmpty()) {
            return new IabResult(ERR_BAD_RESPONSE, "Purchase of " + purchase.getSku() + " has no token");
        }
        int response = service.consumePurchase(API_VERSION, m_packageName, token);
        if (response != RESPONSE_OK) {
            return new IabResult(response, "Error consuming " + purchase.getSku());
        }
        return new IabResult(RESPONSE_OK, "Consumed " + purchase.getSku());
    }

    /** True when the signature is a valid SHA1withRSA signature of the data for the app's key. */
    private boolean verifyPurchase(String data, String signature) {
        // Missing data or an empty signature fails at once; only the signature is checked for
        // emptiness, so empty data still goes through the check.
        if (data == null || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded and built on every call. A malformed key string raises
            // IllegalArgumentException or an invalid key spec exception, and both are caught below
            // as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            // The signature is Base64 text as well, so a decoding error there also ends in the
            // catch and counts as unverified.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(CLASS_TAG, "purchase signature check failed", e);
            return false;
        }
    }

    /**
     * The RESPONSE_CODE of a service bundle. A missing code means OK; a code of another type than
     * int or long is a bad response.
     */
    @SuppressWarnings("deprecation")
    private static int responseCode(Bundle bundle) {
        // A null bundle reads as a missing code and so as OK; callers that need a reply check for
        // null themselves.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return RESPONSE_OK;
        }
        // Long is accepted as well as Integer and narrowed to int, so 0L gives 0.
        if (code instanceof Integer || code instanceof Long) {
            return ((Number)code).intValue();
        }
        Log.e(CLASS_TAG, "unexpected type of RESPONSE_CODE: " + code.getClass().getName());
        return ERR_BAD_RESPONSE;
    }

    /** Runs the task on the main thread, now if already there; dropped once disposed. */
    private void onMainThread(final Runnable task) {
        // On the main thread the task runs synchronously, so the listener may be called before the
        // calling method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!m_disposed) {
                task.run();
            }
            return;
        }
        // Posted tasks check m_disposed again when they run, because dispose may come between
        // posting and running.
        m_mainHandler.post(() -> {
            if (!m_disposed) {
                task.run();
            }
        });
    }
}
