/*
 * Connects the Tenjin attribution SDK when the manifest holds a "tenjin_api_key" meta-data entry,
 * then passes consent, purchases and events to it. onActivityResume reads the key on every resume,
 * stores it in m_apiKey, connects, and applies the consent held by ProviderManager. setUserConsent
 * and the reporting methods do nothing until a resume has stored a key.
 * getAttributionProviderNetwork reads the key by itself, so it can answer before any resume.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;
import com.tenjin.android.TenjinSDK;

public class AttributionManager extends Worker {

    private static final String TAG = "AttributionManager";

    /**
     * Created lazily on the first getInstance call and kept in a static field for the life of the
     * process.
     */
    private static AttributionManager m_singleton;

    public static AttributionManager getInstance() {
        if (m_singleton == null) { m_singleton = new AttributionManager(); }
        return m_singleton;
    }

    /**
     * Set only from a non-empty manifest value and never cleared. Null means Tenjin was never
     * connected, which makes the reporting and consent methods no-ops.
     */
    private String m_apiKey;

    @Override
    public void onActivityResume(Activity activity) {
        try {
            String apiKey = null;
            try {
                // Any failure here, such as missing package info or no meta-data (a null bundle),
                // leaves apiKey null and skips Tenjin without logging.
                ApplicationInfo ai = (activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA));
                Bundle bundle = ai.metaData;
                apiKey = bundle.getString("tenjin_api_key");
            } catch (Exception e) {
                // continue
            }

            if (apiKey != null && apiKey.length() != 0) {
                m_apiKey = apiKey;
                // Connects on every resume, not only the first, and applies the current consent
                // again each time.
                TenjinSDK instance = TenjinSDK.getInstance(activity, m_apiKey);
                instance.connect();

                if (ProviderManager.getInstance().getUserConsent()) {
                    instance.optIn();
                } else {
                    instance.optOut();
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "error in onActivityResume: " + e.toString(), e);
        }
    }

    public GDPRNetwork getAttributionProviderNetwork(Activity activity) {
        GDPRNetwork result = null;
        try {
            String apiKey = null;
            try {
                ApplicationInfo ai = (activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA));
                Bundle bundle = ai.metaData;
                apiKey = bundle.getString("tenjin_api_key");
            } catch (Exception e) {
                // continue
            }

            if (apiKey != null && apiKey.length() != 0) {
                // Returns the Tenjin network definition for the consent dialog only when a key
                // exists; otherwise it returns null, also on any error.
                result = GDPRDefinitions.TENJIN;
            }

        } catch (Throwable e) {
            Log.e(TAG, "error in getAttributionProviderNetwork: " + e.toString(), e);
        }
        return result;
    }

    public void setUserConsent(Activity activity, boolean consented) {
        try {
            if (m_apiKey != null) {
                // Connects again before changing the opt-in state, using the key stored by the
                // last resume.
                TenjinSDK instance = TenjinSDK.getInstance(activity, m_apiKey);
                instance.connect();

                if (consented) {
                    instance.optIn();
                } else {
                    instance.optOut();
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in updateUserConsent: " + e.toString(), e);
        }
    }

    public void reportPurchaseForAttribution(Activity activity, String itemName, String currencyCode, double price) {
        try {
            if (m_apiKey != null) {
                TenjinSDK instance = TenjinSDK.getInstance(activity, m_apiKey);
                // Purchases use the key stored at resume; until a resume has found a key, they are
                // dropped without logging.
                instance.transaction(itemName, currencyCode, 1, price); //1 just means 1 item bought
            }

        } catch (Throwable e) {
            Log.e(TAG, "error in logPurchase: " + e.toString(), e);
        }
    }

    public void reportEventForAttribution(Activity activity, String eventName) {
        try {
            if (m_apiKey != null) {
                TenjinSDK instance = TenjinSDK.getInstance(activity, m_apiKey);
                instance.eventWithName(eventName);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in reportEventForAttribution: " + e.toString(), e);
        }
    }

    public void reportEventWithDataForAttribution(Activity activity, String eventName, int value) {
        try {
            if (m_apiKey != null) {
                TenjinSDK instance = TenjinSDK.getInstance(activity, m_apiKey);
                // The value is passed as an int, so the caller must round any fractional amount.
                instance.eventWithNameAndValue(eventName, value);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in reportEventWithDataForAttribution: " + e.toString(), e);
        }
    }

}
