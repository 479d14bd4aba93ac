// Stand-in for the Tenjin attribution SDK in this project: one instance per API key, logging
// each call.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static final Map<String, TenjinSDK> INSTANCES = new HashMap<>();

    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK sdk = INSTANCES.get(apiKey);
        if (sdk == null) {
            sdk = new TenjinSDK(apiKey);
            INSTANCES.put(apiKey, sdk);
        }
        return sdk;
    }

    public void connect() {
        // Only logs and sends nothing, unlike Tenjin's connect, which reports the install to its
        // servers.
        Log.d(TAG, "connect " + apiKey);
    }

    public void optIn() {
        Log.d(TAG, "optIn");
    }

    public void optOut() {
        Log.d(TAG, "optOut");
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice) {
        Log.d(TAG, "transaction " + productName + " " + currencyCode + " " + quantity + " " + unitPrice);
    }

    public void eventWithName(String name) {
        Log.d(TAG, "eventWithName " + name);
    }

    public void eventWithNameAndValue(String name, int value) {
        Log.d(TAG, "eventWithNameAndValue " + name + " " + value);
    }
}
