/*
 * Coordinates ad mediation, event reporting, attribution, GDPR consent and a cross-promotion wall
 * behind one lazily created instance. The host calls onCreate, which sets the download bucket,
 * builds the GDPR network list from the adapter classes that can be loaded, and asks the GDPR
 * library whether to prompt. The consent callbacks then call initializeProviderManager, at most
 * once, guarded by m_isCreated. That call registers adapters by reflection, attaches
 * SequenceClient and CrossPromoClient listeners, registers the workers and starts WorkerManager.
 * The first downloaded sequence JSON initializes the enabled providers, and each later show or
 * report call picks providers for a placement by weighted random order from the latest sequence.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.firebase.crash.FirebaseCrash;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.onesignal.OneSignal;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.WorkerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderManager {
    private static final String TAG = "ProviderManager";

    /**
     * Creates the instance on the first call and returns that same object afterwards; the provider
     * registries it works with are static fields, so they do not depend on which instance is used.
     */
    public static ProviderManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new ProviderManager();
        }
        return m_singleton;
    }

    /**
     * True once initializeProviderManager has started. The consent callbacks use it to choose
     * between first-time initialization and only forwarding a changed consent value.
     */
    public boolean isCreated() {
        return m_isCreated;
    }

    /**
     * Each adapter name goes through registerProviderClass, so an adapter whose class is not
     * packaged is skipped without error. The call order here sets the order of allProviders and of
     * each per-type list, which is the tie-breaker when getProviderById finds two providers of one
     * type with the same id.
     */
    private void registerCoreProviders() {
        // instantiate and register all supported mediation adapters
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfillCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.loopme.LoopMeCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adbuddiz.AdBuddizCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.heyzap.HeyzapCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.firebase.FirebaseAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider");
    }

    /**
     * Class.forName either returns a loaded class or throws, so the result is true exactly when
     * the class can be loaded and initialized; any Throwable, including linkage errors from a
     * missing dependency, gives false.
     */
    private boolean hasProviderClass(String className) {
        boolean bExists;
        try {
            bExists = (Class.forName(className) != null);
        }
        catch (Throwable t) {
            bExists = false;
        }
        return bExists;
    }

    /**
     * Needs a public no-argument constructor. An object that is not a Provider is dropped, and
     * every failure is swallowed without a log entry, so an adapter that fails to construct simply
     * never appears in the registries.
     */
    private void registerProviderClass(String className) {
        try {
            Class providerClass = Class.forName(className);
            if (providerClass != null) {
                Object provider = providerClass.newInstance();
                if (provider != null && (provider instanceof Provider)) {
                    registerProvider((Provider)provider);
                }
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Adds the provider in three places: as a WorkerManager worker for the lifecycle calls, to
     * allProviders for consent updates and initialization, and to the list for its type, which is
     * where the show and report lookups search. A provider whose type is null is never found by
     * getProviderById. Nothing here checks for duplicates. registerSubProviders runs last, after
     * this provider is already in the registries.
     */
    public void registerProvider(Provider provider) {
        if (provider != null) {
            WorkerManager.getInstance().registerWorker(provider);
            allProviders.add(provider);
            String type = provider.getType();
            if (type != null) {
                if (!providersForType.containsKey(type)) {
                    providersForType.put(type, new ProviderList());
                }
                providersForType.get(type).add(provider);
            }
            provider.registerSubProviders();
        }
    }

    public boolean hasEventListener() {
        return m_eventListener != null;
    }

    public EventListener getEventListener() {
        return m_eventListener;
    }

    /**
     * May be set to null; every call site checks hasEventListener before using the listener.
     */
    public void setEventListener(EventListener listener) {
        m_eventListener = listener;
    }

    /**
     * Set only when an interstitial actually starts showing, and kept after the ad closes. It is
     * null until the first interstitial is shown.
     */
    public String getCurInterstitialPlacementId() {
        return m_curInterstitialPlacementId;
    }

    public String getCurRewardedPlacementId() {
        return m_curRewardedPlacementId;
    }

    /**
     * The activity type must implement the GDPR library callback interface, the same type the
     * consent methods below take. This method only configures and starts the consent check;
     * providers are not registered until one of the consent methods calls
     * initializeProviderManager.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onCreate(T activity, String bucketName) {
        // initialize network clients
        SequenceClient.getInstance().setStorageBucket(bucketName);
        CrossPromoClient.getInstance().setStorageBucket(bucketName);

        // implementation of the "GDPR Module"
        GDPR.getInstance().init(activity);

        // Ad networks are listed only when their adapter class can be loaded, so the consent
        // dialog names just the bundled networks. The order of the adds is the order handed to
        // GDPRSetup.
        List<GDPRNetwork> gdprNetworks = new ArrayList<>();
        if (hasProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.ADMOB);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.adbuddiz.AdBuddizCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.ADBUDDIZ);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.ADCOLONY);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.APPLOVIN);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.CHARTBOOST);
        }
        // These entries are added unconditionally, without checking for an adapter class.
        gdprNetworks.add(GDPRDefinitions.FABRIC);
        gdprNetworks.add(GDPRDefinitions.FIREBASE_DATABASE);
        gdprNetworks.add(GDPRDefinitions.FIREBASE_CRASH);
        gdprNetworks.add(GDPRDefinitions.FIREBASE_ANALYTICS);
        if (hasProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.FLURRY);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.GOOGLE_ANALYTICS);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.heyzap.HeyzapCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.HEYZAP);
        }
        gdprNetworks.add(GDPRDefinitions.INFLUENCE_MOBILE);
        if (hasProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.IRONSOURCE);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.KIDOZ);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.loopme.LoopMeCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.LOOPME);
        }
        gdprNetworks.add(GDPRDefinitions.ONESIGNAL);

        // Added only when AttributionManager reports a network for this activity; a null result
        // leaves the list unchanged.
        GDPRNetwork attribution = AttributionManager.getInstance().getAttributionProviderNetwork(activity);
        if (attribution != null) {
            gdprNetworks.add(attribution);
        }

        if (hasProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.UNITY);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.VUNGLE);
        }
        if (hasProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.YOUAPPI);
        }

        // The setup is kept in m_gdprSetup so onConsentNeedsToBeRequested and showConsentDialog
        // can show the same dialog later.
        m_gdprSetup = new GDPRSetup(gdprNetworks.toArray(new GDPRNetwork[]{}));
        m_gdprSetup.withPrivacyPolicy("https://www.iubenda.com/privacy-policy/00000000");
        m_gdprSetup.withBottomSheet(true);
        m_gdprSetup.withForceSelection(true);
        m_gdprSetup.withCheckRequestLocation(true, false, true);

        // The result is not returned here; it arrives through onConsentNeedsToBeRequested and
        // onConsentInfoUpdate.
        GDPR.getInstance().checkIfNeedsToBeShown(activity, m_gdprSetup);
    }

    /**
     * A null data object or a null location falls into the else branch, the same as NOT_IN_EAA,
     * and consent is assumed. Any other location, including an unknown one, shows the dialog, and
     * initialization then waits for onConsentInfoUpdate. The isCreated checks make sure these
     * paths initialize at most once.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentNeedsToBeRequested(T activity, GDPRPreperationData data) {
        android.util.Log.d(TAG, "onConsentNeedsToBeRequested");
        if (data != null && data.getLocation() != null && data.getLocation() != GDPRLocation.NOT_IN_EAA) {
            android.util.Log.d(TAG, "In EAA or unknown, request consent");
            try {
                GDPR.getInstance().showDialog(activity, m_gdprSetup, data.getLocation());
            } catch (Throwable t) {
                Log.e(TAG, "error showing consent dialog: " + t.toString(), t);
                // since we failed to display a consent dialog, we just initialize the ProviderManager with no user consent
                if (!getInstance().isCreated()) {
                    android.util.Log.d(TAG, "initialize ProviderManager");
                    m_userConsent = false;
                    getInstance().initializeProviderManager(activity, "game-storage.example", false, m_userConsent);
                }
            }
        }
        else {
            android.util.Log.d(TAG, "Not in EAA, skip consent request");
            // if we're not in EEA we don't have to display a consent dialog, user consent is assumed
            if (!getInstance().isCreated()) {
                android.util.Log.d(TAG, "initialize ProviderManager");
                m_userConsent = true;
                getInstance().initializeProviderManager(activity, "game-storage.example", false, m_userConsent);
            }
        }
    }

    /**
     * consentInEEA is true when the state exists and its location is anything other than
     * NOT_IN_EAA, so an unknown location counts as in scope. Only PERSONAL_CONSENT sets
     * m_userConsent; any other consent value, or a null state, counts as no consent. The first
     * call initializes, and later calls push the new value to the registered providers.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentInfoUpdate(T activity, GDPRConsentState consentInfo, boolean isChangedState) {
        boolean consentInEEA = consentInfo != null && consentInfo.getLocation() != GDPRLocation.NOT_IN_EAA;
        m_userConsent = consentInfo != null && consentInfo.getConsent() == GDPRConsent.PERSONAL_CONSENT;
        Log.d(TAG, "onConsentInfoUpdate, is GDPR subject: " + consentInEEA + ", has consent: " + m_userConsent);
        if (!getInstance().isCreated()) {
            Log.d(TAG, "initialize ProviderManager");
            // on first run, ProviderManager is initialized with up to date GDPR consent data
            initializeProviderManager(activity, "game-storage.example", consentInEEA, m_userConsent);
        } else {
            Log.d(TAG, "forward consent to ProviderManager");
            // update ProviderManager with the current user consent
            setUserConsent(activity, m_userConsent);
        }
    }

    /**
     * Lets the app reopen the consent dialog. It needs onCreate to have run first, so that
     * m_gdprSetup is set, and a stored consent state whose location is reused. Otherwise it only
     * logs.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialog(T activity) {
        try {
            if (m_gdprSetup != null && GDPR.getInstance() != null && GDPR.getInstance().getConsentState() != null) {
                GDPR.getInstance().showDialog(activity, m_gdprSetup, GDPR.getInstance().getConsentState().getLocation());
            }
            else {
                Log.e(TAG, "error showing consent dialog, GDPR not initialized");
            }
        } catch (Throwable t) {
            Log.e(TAG, "error showing consent dialog: " + t.toString(), t);
        }
    }

    /**
     * m_isCreated is set before anything else, so a consent callback arriving during or after this
     * call takes the update path instead of initializing again. The listener's onInitialize fires
     * before the adapters are registered. The download listeners are attached before
     * WorkerManager.onCreate is called.
     */
    public void initializeProviderManager(Activity activity, String bucketName, boolean isGDPRSubject, boolean hasUserConsent) {
        m_isCreated = true;
        m_isGDPRSubject = isGDPRSubject;
        m_userConsent = hasUserConsent;

        try {
            // Only a true consent is passed to OneSignal here; with no consent the library is left
            // untouched. setUserConsent later forwards either value.
            if (m_userConsent) {
                OneSignal.provideUserConsent(true);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in OneSignal.provideUserConsent: " + t.toString(), t);
        }

        try {
            // notify our listener that we're about to initialize the ProviderManager
            if (hasEventListener()) {
                getEventListener().onInitialize();
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in onInitialize: " + t.toString(), t);
        }

        // instantiate and register all supported mediation adapters
        registerCoreProviders();

        try {
            // Crash collection follows the consent flag, so it is switched off when the user gave
            // no personal consent.
            FirebaseCrash.setCrashCollectionEnabled(m_userConsent);
        } catch (Throwable t) {
            Log.e(TAG, "error in FirebaseCrash.setCrashCollectionEnabled: " + t.toString(), t);
        }

        // Every download replaces m_sequence, so placement lookups always use the newest sequence.
        // Provider initialization runs only for the first one, because of m_providersInitialized,
        // using the activity passed to initializeProviderManager.
        SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener() {
            @Override
            public void onSequenceDownloaded(JSONObject sequence) {
                Log.d(TAG, "onSequenceDownloaded");
                m_sequence = sequence;
                if (!m_providersInitialized) {
                    m_providersInitialized = true;
                    initializeProviders(activity, sequence);
                }
            }

            @Override
            public void onSequenceServerSuccess() {
                Log.d(TAG, "onSequenceServerSuccess");
                try {
                    if (hasEventListener()) {
                        getEventListener().onMediationServerSuccess();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error in onSequenceServerSuccess: " + t.toString(), t);
                }
            }

            @Override
            public void onSequenceServerError(String errorMessage) {
                Log.d(TAG, "onSequenceServerError: " + errorMessage);
                try {
                    if (hasEventListener()) {
                        getEventListener().onMediationServerError(errorMessage);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error in onSequenceServerError: " + t.toString(), t);
                }
            }
        });

        // A feed counts as valid only if it has a non-empty "apps" array; a null feed throws
        // inside the try and counts as invalid. m_crossPromoWallReady makes the listener fire only
        // on changes. For example, a feed with 3 apps gives ready, a later feed with 0 apps gives
        // unavailable, and one with 2 apps gives ready again. The feed is stored even when it is
        // invalid.
        CrossPromoClient.getInstance().addListener(new CrossPromoClient.CrossPromoListener() {
            @Override
            public void onCrossPromoFeedDownloaded(JSONObject crossPromoFeed) {
                Log.d(TAG, "onCrossPromoFeedDownloaded");
                m_crossPromoFeed = crossPromoFeed;
                boolean isCrossPromoFeedValid = false;
                try {
                    if (m_crossPromoFeed.has("apps")) {
                        JSONArray apps = m_crossPromoFeed.getJSONArray("apps");
                        if (apps != null && apps.length() != 0) {
                            isCrossPromoFeedValid = true;
                            Log.d(TAG, "cross-promo feed contains " + apps.length() + " apps");
                            if (!m_crossPromoWallReady) {
                                m_crossPromoWallReady = true;
                                if (hasEventListener()) {
                                    getEventListener().onCrossPromoWallReady();
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error in onCrossPromoFeedDownloaded: " + t.toString(), t);
                }
                if (!isCrossPromoFeedValid && m_crossPromoWallReady) {
                    m_crossPromoWallReady = false;
                    if (hasEventListener()) {
                        getEventListener().onCrossPromoWallUnavailable();
                    }
                }
            }

            @Override
            public void onCrossPromoServerSuccess() {
                Log.d(TAG, "onCrossPromoServerSuccess");
                try {
                    if (hasEventListener()) {
                        getEventListener().onCrossPromoServerSuccess();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error in onCrossPromoServerSuccess: " + t.toString(), t);
                }
            }

            @Override
            public void onCrossPromoServerError(String errorMessage) {
                Log.d(TAG, "onCrossPromoServerError: " + errorMessage);
                try {
                    if (hasEventListener()) {
                        getEventListener().onCrossPromoServerError(errorMessage);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "error in onCrossPromoServerError: " + t.toString(), t);
                }
            }
        });

        // The providers were already registered as workers by registerCoreProviders above, so by
        // the time WorkerManager.onCreate is called, both the providers and these clients are
        // registered.
        WorkerManager.getInstance().registerWorker(NetworkMonitor.getInstance());
        WorkerManager.getInstance().registerWorker(SequenceClient.getInstance());
        WorkerManager.getInstance().registerWorker(CrossPromoClient.getInstance());
        WorkerManager.getInstance().registerWorker(LocalNotificationManager.getInstance());
        WorkerManager.getInstance().registerWorker(AttributionManager.getInstance());
        WorkerManager.getInstance().onCreate(activity);
    }

    /**
     * The lifecycle methods below only forward to WorkerManager, which holds the providers and
     * clients registered above.
     */
    public void onDestroy(Activity activity) {
        WorkerManager.getInstance().onDestroy(activity);
    }

    public void onStart(Activity activity) {
        WorkerManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity) {
        WorkerManager.getInstance().onStop(activity);
    }

    public void onPause(Activity activity) {
        WorkerManager.getInstance().onPause(activity);
    }

    public void onResume(Activity activity) {
        WorkerManager.getInstance().onResume(activity);
    }

    /**
     * Returns WorkerManager's answer unchanged.
     */
    public boolean onBackPressed(Activity activity) {
        return WorkerManager.getInstance().onBackPressed(activity);
    }

    /**
     * Calls a static onApplicationCreate(Application) on each listed helper class, using a null
     * receiver. It stops at the first one that returns true. A missing class, a missing method, a
     * thrown exception or a null result (from unboxing) is skipped silently, and the method
     * returns false when none succeed.
     */
    public boolean onApplicationCreate(Application application) {
        List<String> appClasses = new ArrayList<>();
        appClasses.add("com.dorrelio.admanager.adapter.facebook.FacebookApplication");

        for (String appClassName : appClasses) {
            try {
                Class appClass = Class.forName(appClassName);
                if (appClass != null) {
                    Method onCreate = appClass.getDeclaredMethod("onApplicationCreate", Application.class);
                    boolean success = (boolean) onCreate.invoke(null, application);
                    if (success) {
                        return true;
                    }
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    public boolean getIsGDPRSubject() {
        return m_isGDPRSubject;
    }

    public boolean getUserConsent() {
        return m_userConsent;
    }

    /**
     * Pushes the new flag to every registered provider, to OneSignal and to AttributionManager. It
     * does not re-run initializeProviders.
     */
    private void setUserConsent(Activity activity, boolean hasUserConsent) {
        // set the "has user consent" flag to each registered provider
        m_userConsent = hasUserConsent;
        for (Provider provider : allProviders.getProviders()) {
            provider.setUserConsent(activity, m_userConsent);
        }
        try {
            OneSignal.provideUserConsent(m_userConsent);
        } catch (Throwable t) {
            Log.e(TAG, "error in OneSignal.provideUserConsent: " + t.toString(), t);
        }
        AttributionManager.getInstance().setUserConsent(activity, m_userConsent);
    }

    /**
     * The one-second throttle shares m_lastAdTimeInMillis with showRewardedAd. For example, a
     * rewarded ad at 10000 ms followed by an interstitial at 10600 ms gives 600 < 1000, so the
     * interstitial reports failed-to-fill. A rejected request does not move the timestamp. A
     * timestamp of 0 means no ad has been requested yet.
     */
    public void showInterstitialAd(final Activity activity, final String placementId) {
        // check if we're requesting too many ads in a very short period of time
        long timeInMillis = System.currentTimeMillis();
        if (m_lastAdTimeInMillis != 0 && timeInMillis - m_lastAdTimeInMillis < 1000) {
            Log.d(TAG, "interstitial ad requested too quickly, ignore");
            if (hasEventListener()) {
                getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }
            return;
        }
        m_lastAdTimeInMillis = timeInMillis;

        // determine if we need to show the "rate the app" dialog to the player
        boolean showAppRatingDialog = false;
        final SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
        // Until the app is marked rated, every tenth interstitial request shows the rating prompt
        // instead of going straight to the ad. For example, a stored count of 9 becomes 10, is
        // reset to 0, and the prompt is shown. The count grows even when the ad later fails to
        // fill, and commit writes it synchronously.
        if (!prefs.getBoolean("app_rated", false)) {
            int numInterstitials = prefs.getInt("num_interstitials", 0) + 1;
            if (numInterstitials < 10) {
                prefs.edit().putInt("num_interstitials", numInterstitials).commit();
            }
            else {
                prefs.edit().putInt("num_interstitials", 0).commit();
                showAppRatingDialog = true;
            }
        }
        if (showAppRatingDialog) {
            // twist here: we have to display the AlertDialog in the UI thread so we can't just call showInterstitialAdNow() now
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Rate this game");
                    builder.setMessage("Give it five stars to help us build more great games for free!");
                    // RATE NOW marks the app rated, which stops all future prompts, and opens the
                    // store instead of showing the ad; the interstitial for this request is never
                    // shown.
                    builder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "rate app now");
                            prefs.edit().putInt("num_interstitials", 0).putBoolean("app_rated", true).commit();
                            if (hasEventListener()) {
                                getEventListener().onAppRatingAccepted();
                            }
                            rateAppNow(activity);
                        }
                    });
                    builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "app rating declined");
                            try {
                                if (hasEventListener()) {
                                    getEventListener().onAppRatingDeclined();
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "error in showInterstitialAd: " + t.toString(), t);
                            }
                            // finally we display the interstitial ad
                            showInterstitialAdNow(activity, placementId);
                        }
                    });
                    // Dismissing with the back button is treated like Later: it reports a decline
                    // and then shows the ad.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "app rating declined");
                            try {
                                if (hasEventListener()) {
                                    getEventListener().onAppRatingDeclined();
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "error in showInterstitialAd: " + t.toString(), t);
                            }
                            // finally we display the interstitial ad
                            showInterstitialAdNow(activity, placementId);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Taps outside the dialog do not dismiss it, so the only ways out are the two
                    // buttons or back.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        }
        else {
            showInterstitialAdNow(activity, placementId);
        }
    }

    /**
     * Walks the weighted random order and shows the first provider that is interstitial-capable
     * and has an ad loaded; at most one ad is shown. The placement id is recorded before
     * showInterstitial so that code running during the show can read it. If there is no sequence
     * or no placement entry, the order is empty and the result is failed-to-fill, along with the
     * current network state.
     */
    private void showInterstitialAdNow(Activity activity, String placementId) {
        // randomize the list of providers for this ad placement according to user level sequence
        List<String> providerOrder = orderProvidersFromMap(getProvidersMapForTypeAndPlacementId("interstitial", placementId));
        Log.d(TAG, "showInterstitialAd for '" + placementId + "', providers: " + providerOrder);
        boolean bDisplayedAd = false;
        for (String providerId : providerOrder) {
            Provider provider = getProviderById("interstitial", providerId);

            if (provider != null && provider instanceof InterstitialProvider) {
                InterstitialProvider interstitialProvider = (InterstitialProvider)provider;

                if (interstitialProvider.isInterstitialLoaded()) {
                    bDisplayedAd = true;
                    Log.d(TAG, "show ad for: " + providerId);
                    m_curInterstitialPlacementId = placementId;
                    interstitialProvider.showInterstitial(activity);
                    break;
                } else {
                    Log.d(TAG, "no ad available for: " + providerId);
                }
            } else {
                Log.d(TAG, "no provider for: " + providerId);
            }
        }
        if (!bDisplayedAd) {
            Log.d(TAG, "failed to fill for showInterstitialAd");
            try {
                if (hasEventListener()) {
                    getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
                }
            } catch (Throwable t) {
                Log.e(TAG, "error in showInterstitialAdNow: " + t.toString(), t);
            }
        }
    }

    /**
     * Reads the "dorrelio.store" manifest meta-data. A case-insensitive "amazon" selects the amzn
     * scheme, and anything else, including missing meta-data (whose null bundle throws and is
     * swallowed), selects the market scheme. If no app handles the intent, startActivity throws,
     * and the error is only logged.
     */
    private void rateAppNow(Activity activity) {
        try {
            String appPackageName = activity.getPackageName();
            String store = null;
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                store = bundle.getString("dorrelio.store");
            } catch (Exception e) {
            }

            String url = "market://details?id=";
            if (store != null && store.equalsIgnoreCase("amazon")) {
                url = "amzn://apps/android?p=";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url + appPackageName));
            activity.startActivity(intent);
        }
        catch (Throwable t) {
            Log.e(TAG, "error in rateAppNow: " + t.toString(), t);
        }
    }

    /**
     * Works like the interstitial path without the rating prompt. It shares the same one-second
     * throttle timestamp, and the first loaded rewarded provider in the weighted order wins.
     */
    public void showRewardedAd(Activity activity, String placementId) {
        // check if we're requesting too many ads in a very short period of time
        long timeInMillis = System.currentTimeMillis();
        if (m_lastAdTimeInMillis != 0 && timeInMillis - m_lastAdTimeInMillis < 1000) {
            Log.d(TAG, "rewarded ad requested too quickly, ignore");
            if (hasEventListener()) {
                getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }
            return;
        }
        m_lastAdTimeInMillis = timeInMillis;

        // randomize the list of providers for this ad placement according to user level sequence
        List<String> providerOrder = orderProvidersFromMap(getProvidersMapForTypeAndPlacementId("rewarded", placementId));
        Log.d(TAG, "showRewardedAd for '" + placementId + "', providers: " + providerOrder);
        boolean bDisplayedAd = false;
        for (String providerId : providerOrder) {
            Provider provider = getProviderById("rewarded", providerId);

            if (provider != null && provider instanceof RewardedAdProvider) {
                RewardedAdProvider rewardedAdProvider = (RewardedAdProvider)provider;

                if (rewardedAdProvider.isRewardedAdLoaded()) {
                    bDisplayedAd = true;
                    Log.d(TAG, "show ad for: " + providerId);
                    m_curRewardedPlacementId = placementId;
                    rewardedAdProvider.showRewardedAd(activity);
                    break;
                } else {
                    Log.d(TAG, "no ad available for: " + providerId);
                }
            } else {
                Log.d(TAG, "no provider for: " + providerId);
            }
        }
        if (!bDisplayedAd) {
            Log.d(TAG, "failed to fill for showRewardedAd");
            try {
                if (hasEventListener()) {
                    getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
                }
            } catch (Throwable t) {
                Log.e(TAG, "error in showRewardedAd: " + t.toString(), t);
            }
        }
    }

    /**
     * Unlike the ad paths, this one does not stop at the first match: every reporting provider in
     * the placement's order receives the event. An id listed in two groups appears twice in the
     * order and is reported twice.
     */
    public void reportEvent(Activity activity, String placementId, String eventId) {
        // report the event using all defined reporting providers should they have reporting enabled for the specified placement ID
        List<String> providerOrder = orderProvidersFromMap(getProvidersMapForTypeAndPlacementId("reporting", placementId));
        for (String providerId : providerOrder) {
            Provider provider = getProviderById("reporting", providerId);

            if (provider != null && provider instanceof ReportingProvider) {
                ReportingProvider reportingProvider = (ReportingProvider)provider;
                reportingProvider.reportEvent(eventId);
            } else {
                Log.d(TAG, "no provider for: " + providerId);
            }
        }
    }

    public void reportEventWithData(Activity activity, String placementId, String eventId, String key, String value) {
        // report the event using all defined reporting providers should they have reporting enabled for the specified placement ID
        List<String> providerOrder = orderProvidersFromMap(getProvidersMapForTypeAndPlacementId("reporting", placementId));
        for (String providerId : providerOrder) {
            Provider provider = getProviderById("reporting", providerId);

            if (provider != null && provider instanceof ReportingProvider) {
                ReportingProvider reportingProvider = (ReportingProvider)provider;
                reportingProvider.reportEventWithData(eventId, key, value);
            } else {
                Log.d(TAG, "no provider for: " + providerId);
            }
        }
    }

    /**
     * Same fan-out as reportEvent, except that ids with no matching reporting provider are passed
     * over without a log entry.
     */
    public void reportConversionEvent(Activity activity, String placementId, String eventId) {
        // report the event using all defined reporting providers should they have reporting enabled for the specified placement ID
        List<String> providerOrder = orderProvidersFromMap(getProvidersMapForTypeAndPlacementId("reporting", placementId));
        for (String providerId : providerOrder) {
            Provider provider = getProviderById("reporting", providerId);

            if (provider != null && provider instanceof ReportingProvider) {
                ReportingProvider reportingProvider = (ReportingProvider)provider;
                reportingProvider.reportConversionEvent(eventId);
            }
        }
    }

    /**
     * The three attribution methods delegate directly to AttributionManager and do not consult the
     * sequence.
     */
    public void reportPurchaseForAttribution(Activity activity, String productId, String currencyType, double revenueUSD) {
        AttributionManager.getInstance().reportPurchaseForAttribution(activity, productId, currencyType, revenueUSD);
    }
    public void reportEventForAttribution(Activity activity, String eventName) {
        AttributionManager.getInstance().reportEventForAttribution(activity, eventName);
    }
    public void reportEventWithDataForAttribution(Activity activity, String eventName, int eventValue) {
        AttributionManager.getInstance().reportEventWithDataForAttribution(activity, eventName, eventValue);
    }

    /**
     * Delegates to LocalNotificationManager; the delay is given in hours.
     */
    public void enableLocalNotification(Activity activity, String caption, String delayMessage, int delayInHours) {
        LocalNotificationManager.getInstance().enableLocalNotification(activity, caption, delayMessage, delayInHours);
    }

    public void disableLocalNotification(Activity activity) {
        LocalNotificationManager.getInstance().disableLocalNotification(activity);
    }

    public JSONObject getCrossPromoFeed() {
        return m_crossPromoFeed;
    }

    /**
     * Only checks that a feed exists and has at least one key; it does not check
     * m_crossPromoWallReady or the "apps" array. onCrossPromoWallOpened fires before
     * startActivity, so it also fires when the start then throws and only an error is logged.
     */
    public void showCrossPromoWall(Activity activity) {
        try {
            if (m_crossPromoFeed == null || m_crossPromoFeed.length() == 0) {
                if (hasEventListener()) {
                    getEventListener().onCrossPromoWallFailedToShow();
                }
                return;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // The orientation is inferred from the pixel size. For example, 1080x1920 gives
            // portrait, so the extra is 1. A square display also counts as portrait.
            boolean isLandscape = outMetrics.widthPixels > outMetrics.heightPixels;

            // 0 means landscape, 1 means portrait
            int orientation = isLandscape ? 0 : 1;

            final Intent adsIntent = new Intent(activity, CrossPromoActivity.class);
            adsIntent.putExtra("orientation", orientation);
            // Built with no Handler, so onReceiveResult runs on whichever thread delivers the
            // result. Any result code is reported as the wall closing.
            adsIntent.putExtra("listener", new ResultReceiver(null) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    if (hasEventListener()) {
                        getEventListener().onCrossPromoWallClosed();
                    }
                }
            });
            // NO_HISTORY keeps the wall out of the back stack once the user leaves it.
            adsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (hasEventListener()) {
                getEventListener().onCrossPromoWallOpened();
            }
            activity.startActivity(adsIntent);
        } catch (Throwable t) {
            Log.e(TAG, "error in showCrossPromoWall: " + t.toString(), t);
        }
    }

    /**
     * Both reload methods just ask their client to fetch again; results come back through the
     * listeners attached in initializeProviderManager.
     */
    public void reloadMediationData(Activity activity) {
        SequenceClient.getInstance().reload(activity);
    }

    public void reloadCrossPromoData(Activity activity) {
        CrossPromoClient.getInstance().reload(activity);
    }

    /**
     * Returns null when no provider of this type has the id, or none of that type was registered.
     */
    private Provider getProviderById(String type, String providerId) {
        if (!providersForType.containsKey(type)) {
            return null;
        }
        // Searches in registration order, and the first provider with a matching id wins.
        for (Provider provider : providersForType.get(type).getProviders()) {
            if (provider.getId().equals(providerId)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Performs a weighted draw without replacement, taking one id from each non-empty group per
     * pass, so the groups interleave. For example, with [{A:3,B:1},{C:2}], pass one draws a
     * position from 0 to 3 in the first group, where 0 to 2 pick A and 3 picks B, and then picks
     * C; pass two picks the remaining entry. One result is [A, C, B]. The input maps are emptied
     * as entries are picked, so callers pass freshly built maps.
     */
    private List<String> orderProvidersFromMap(List<Map<String, Integer>> providersMaps) {
        List<String> providers = new ArrayList<>();
        while (true) {
            boolean hasProvidersLeft = false;
            for (Map<String, Integer> providersMap : providersMaps) {
                if (!providersMap.isEmpty()) {
                    int itemCount = 0;
                    // Sums the weights. All of them are positive because
                    // getProvidersMapForTypeAndPlacementId drops values of zero or less.
                    for (Map.Entry<String, Integer> entry : providersMap.entrySet()) {
                        itemCount += entry.getValue();
                    }
                    if (itemCount > 0) {
                        hasProvidersLeft = true;
                        int pos = m_random.nextInt(itemCount);
                        itemCount = 0;
                        // Scans cumulative weights until they exceed pos. For {A:3,B:1}, pos 3
                        // gives totals of 3 and then 4, so B is picked. Removing the entry is
                        // followed at once by break, so the loop does not iterate again after the
                        // change.
                        for (Map.Entry<String, Integer> entry : providersMap.entrySet()) {
                            itemCount += entry.getValue();
                            if (itemCount > pos) {
                                String elem = entry.getKey();
                                providers.add(elem);
                                providersMap.remove(elem);
                                break;
                            }
                        }
                    }
                }
            }
            if (!hasProvidersLeft) {
                break;
            }
        }
        return providers;
    }

    /**
     * Reads sequence.ads[type][key], an array of objects that map provider ids to integer weights,
     * and turns each element into one group in array order. For example, [{"a":3,"b":1},{"c":2}]
     * gives [{a=3,b=1},{c=2}]. A missing sequence, type or key gives an empty list. A parse error
     * partway through keeps the groups built so far.
     */
    private List<Map<String, Integer>> getProvidersMapForTypeAndPlacementId(String type, String key) {
        List<Map<String, Integer>> providersMaps = new ArrayList<>();
        try {
            if (m_sequence != null && m_sequence.has("ads")) {
                JSONObject adsObject = m_sequence.getJSONObject("ads");
                if (adsObject != null && adsObject.has(type)) {
                    JSONObject adsTypeObject = adsObject.getJSONObject(type);
                    if (adsTypeObject != null && adsTypeObject.has(key)) {
                        JSONArray adsKeyArray = (JSONArray) adsTypeObject.get(key);

                        if (adsKeyArray != null) {
                            for (int i = 0; i < adsKeyArray.length(); i++) {
                                JSONObject providerWeights = adsKeyArray.getJSONObject(i);

                                // LinkedHashMap keeps the JSON key order, so for a given random
                                // number the cumulative scan in orderProvidersFromMap always picks
                                // the same entry.
                                Map<String, Integer> providersMap = new LinkedHashMap<>();
                                Iterator<String> keys = providerWeights.keys();
                                while (keys.hasNext()) {
                                    String providerId = keys.next();
                                    if (providerWeights.has(providerId)) {
                                        int value = providerWeights.getInt(providerId);
                                        if (value > 0) {
                                            providersMap.put(providerId, value);
                                        }
                                    }
                                }
                                // A group whose weights were all dropped is still added;
                                // orderProvidersFromMap skips it because it is empty.
                                providersMaps.add(providersMap);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in getProvidersMapForTypeAndPlacementId:" + t.toString(), t);
        }
        return providersMaps;
    }

    /**
     * This is the reverse lookup: it collects every placement key under ads[type] in which any
     * group gives providerId a positive weight. Placement values that are not arrays are ignored.
     * With no sequence, the result is an empty set; an error partway through returns the
     * placements found so far.
     */
    public Set<String> getPlacementsForTypeAndProviderId(String type, String providerId) {
        Set<String> enabledPlacements = new HashSet<>();
        try {
            if (m_sequence != null && m_sequence.has("ads")) {
                JSONObject adsObject = m_sequence.getJSONObject("ads");
                if (adsObject != null && adsObject.has(type)) {
                    JSONObject adsTypeObject = adsObject.getJSONObject(type);
                    Iterator<String> adsTypeObjectKeys = adsTypeObject.keys();
                    while (adsTypeObjectKeys.hasNext()) {
                        String adsTypeObjectKey = adsTypeObjectKeys.next();
                        if (adsTypeObject.get(adsTypeObjectKey) instanceof JSONArray) {
                            JSONArray adsKeyArray = (JSONArray) adsTypeObject.get(adsTypeObjectKey);

                            if (adsKeyArray != null) {
                                for (int i = 0; i < adsKeyArray.length(); i++) {
                                    JSONObject providerWeights = adsKeyArray.getJSONObject(i);

                                    Iterator<String> providerWeightsKeys = providerWeights.keys();
                                    while (providerWeightsKeys.hasNext()) {
                                        String providerWeightsKey = providerWeightsKeys.next();
                                        if (providerWeights.has(providerWeightsKey)) {
                                            int value = providerWeights.getInt(providerWeightsKey);
                                            if (value > 0 && providerId.equals(providerWeightsKey) && !enabledPlacements.contains(adsTypeObjectKey)) {
                                                enabledPlacements.add(adsTypeObjectKey);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in getPlacementsForTypeAndProviderId:" + t.toString(), t);
        }
        return enabledPlacements;
    }

    /**
     * Runs once, on the first downloaded sequence. A provider is initialized only when three
     * things hold: its id is a key in the "keys" object of the adsmanager raw resource,
     * sequence.enabled has that id set to true, and it either needs no consent or consent was
     * given. Later sequences do not re-run this, so changes to enabled take effect only after a
     * restart.
     */
    private void initializeProviders(Activity activity, JSONObject sequence) {
        if (sequence.has("enabled")) {
            try {
                // read the list of provider keys from the "adsmanager" raw resource
                String adsmanagerJson = readStringFromRawResource(activity, "adsmanager");
                if (adsmanagerJson != null) {
                    JSONObject adsmanagerJsonObject = (new JSONObject(adsmanagerJson)).getJSONObject("keys");
                    // initialize each provider individually
                    Iterator<String> adsmanagerJsonObjectKeys = adsmanagerJsonObject.keys();
                    List<Provider> providers = allProviders.getProviders();
                    JSONObject enabledObject = sequence.getJSONObject("enabled");
                    while (adsmanagerJsonObjectKeys.hasNext()) {
                        String key = adsmanagerJsonObjectKeys.next();
                        // Entries that are not objects are ignored. The key object is passed
                        // unchanged to each matching provider's initialize.
                        if (adsmanagerJsonObject.get(key) instanceof JSONObject) {
                            JSONObject keysObject = (JSONObject) adsmanagerJsonObject.get(key);

                            for (Provider provider : providers) {
                                // Several registered providers, for example of different types,
                                // can share an id; each one is checked and initialized separately.
                                if (provider.getId().equals(key)) {
                                    try {
                                        // A missing entry, or a false one, leaves the provider
                                        // uninitialized. An exception from one provider is logged,
                                        // and the loop moves on to the next provider.
                                        if (enabledObject.has(key) && enabledObject.getBoolean(key)) {
                                            if (provider.isConsentRequired() && !m_userConsent) {
                                                Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") requires user consent, skipped");
                                                continue;
                                            }
                                            provider.initialize(activity, keysObject);
                                        }
                                        else {
                                            Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") isn't enabled");
                                        }
                                    }
                                    catch (Throwable t) {
                                        Log.e(TAG, "error initializing provider " + key + ": " + t.toString(), t);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    Log.e(TAG, "error reading provider keys");
                }
            } catch (Throwable t) {
                Log.e(TAG, "error in initializeProviders:" + t.toString(), t);
            }
        }
        else {
            Log.e(TAG, "the list of enabled networks is missing from the sequence");
        }
    }

    private String readStringFromRawResource(Activity activity, String resourceName) {
        String content = null;
        try {
            // The raw resource is looked up by name at runtime; an id of 0 means no such resource,
            // and the method returns null.
            int resourceId = activity.getResources().getIdentifier(resourceName, "raw", activity.getPackageName());
            if (resourceId != 0) {
                InputStream inputStream  = activity.getResources().openRawResource(resourceId);
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                int bytesRead = 0;
                byte[] buffer = new byte[4096];
                // Copies the stream in 4096-byte chunks until read stops returning a positive
                // count.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    byteArrayOut.write(buffer, 0, bytesRead);
                }
                inputStream.close();

                // Decodes the whole resource as UTF-8. Any exception along the way leaves content
                // null, which callers treat as unreadable.
                content = byteArrayOut.toString("UTF-8");
            }
            else {
                Log.e(TAG, "unable to read raw resource: " + resourceName);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in readStringFromRawResource:" + t.toString(), t);
        }
        return content;
    }

    /**
     * Used only by orderProvidersFromMap for the weighted draws.
     */
    private final Random m_random = new Random();
    private EventListener m_eventListener;
    /**
     * Set by the first onSequenceDownloaded so that initializeProviders runs only once.
     */
    private boolean m_providersInitialized;
    /**
     * The latest downloaded sequence. While it is null, every placement lookup is empty, so show
     * calls report failed-to-fill and report calls do nothing.
     */
    private JSONObject m_sequence;
    private JSONObject m_crossPromoFeed;
    private String m_curInterstitialPlacementId;
    private String m_curRewardedPlacementId;
    /**
     * Tracks whether onCrossPromoWallReady was last announced, so that the ready and unavailable
     * events fire only when the state changes.
     */
    private boolean m_crossPromoWallReady;
    private boolean m_isGDPRSubject;
    /**
     * Written by the consent callbacks and setUserConsent, and read by initializeProviders to skip
     * providers that require consent.
     */
    private boolean m_userConsent;
    /**
     * Static, so it is shared by every instance; set at the start of initializeProviderManager.
     */
    private static boolean m_isCreated;
    private static ProviderManager m_singleton;
    /**
     * Time of the last accepted ad request, shared by interstitial and rewarded ads; 0 until the
     * first one.
     */
    private long m_lastAdTimeInMillis;

    /**
     * Static registries filled by registerProvider: allProviders holds every provider, and
     * providersForType groups them by their type string for getProviderById.
     */
    private static final ProviderList allProviders = new ProviderList();
    private static final Map<String,ProviderList> providersForType = new HashMap<>();
    /**
     * Null until onCreate builds it; showConsentDialog checks for that.
     */
    private GDPRSetup m_gdprSetup;
}
