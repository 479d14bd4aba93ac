/*
 * Shows the cross-promo list full screen in the orientation the caller asked for, opens a tapped
 * app or its store page, and tells the caller's ResultReceiver when the activity goes away. The
 * list view reports each tap through its AppTapListener to openApp. The "listener" extra is read
 * only in onDestroy.
 */
package com.dorrelio.admanager.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorrelio.admanager.utils.Log;

/**
 * The cross-promo wall: lists the feed's apps in a CrossPromoListView. Extras: "orientation" (0
 * landscape, 1 portrait) and "listener", a ResultReceiver told when the wall closes.
 */
public class CrossPromoActivity extends Activity {
    private static final String TAG = "CrossPromoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing orientation extra defaults to 1, so portrait; the sensor variants still let
        // the device use either side of the chosen orientation.
        setRequestedOrientation(getIntent().getIntExtra("orientation", 1) == 0 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        CrossPromoListView listView = new CrossPromoListView(this);
        listView.setAppTapListener(new CrossPromoListView.AppTapListener() {
            @Override
            public void onAppTapped(String packageName, boolean bInstalled) {
                openApp(packageName, bInstalled);
            }
        });
        setContentView(listView);
    }

    /**
     * An installed app is launched, any other is shown on its store page.
     */
    private void openApp(String packageName, boolean bInstalled) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launch activity, so
            // that case falls through to the store page below just like an app that is not
            // installed.
            Intent intent = bInstalled ? getPackageManager().getLaunchIntentForPackage(packageName) : null;
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            startActivity(intent);
        } catch (Throwable t) {
            // Catching Throwable keeps a failing start, such as no app handling market: links,
            // from closing the wall; the tap is only logged.
            Log.e(TAG, "error opening " + packageName + ": " + t.toString(), t);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Code 0 with no data is sent on every destroy of this activity instance, whatever caused
        // it.
        ResultReceiver listener = getIntent().getParcelableExtra("listener");
        if (listener != null) {
            listener.send(0, null);
        }
    }
}
