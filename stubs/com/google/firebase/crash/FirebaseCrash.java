// Stand-in for Firebase Crash Reporting in this project: only logs the collection switch.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void setCrashCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setCrashCollectionEnabled " + enabled);
    }
}
