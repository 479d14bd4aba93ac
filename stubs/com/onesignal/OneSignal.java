// Stand-in for the OneSignal SDK in this project: only logs the user's consent.
package com.onesignal;

import android.util.Log;

public final class OneSignal {
    private static final String TAG = "OneSignal";

    private OneSignal() {
    }

    /**
     * Only logs; the real SDK records the consent.
     */
    public static void provideUserConsent(boolean consent) {
        Log.d(TAG, "provideUserConsent " + consent);
    }
}
