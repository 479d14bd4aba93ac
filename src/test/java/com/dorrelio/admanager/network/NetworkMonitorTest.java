/*
 * Checks that NetworkMonitor follows connectivity broadcasts only while the activity is started,
 * and that its connected flag is what appears after the colon in the failed-to-fill events. The
 * activity is stopped and resumed around broadcasts, and the shadow ConnectivityManager's active
 * network is swapped out and back.
 */
package com.dorrelio.admanager.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.AdTestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric instruments the package named by AdTestSupport.FAKE_CLOCK in addition to the default
 * packages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = AdTestSupport.FAKE_CLOCK)
public class NetworkMonitorTest {
    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void receiverListensOnlyWhileStartedAndConnectedFlagGoesWithFailedToFill() throws Exception {
        AdTestSupport.serveSequence("{\"enabled\":{},\"ads\":{}}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        // Robolectric starts with an active, connected network. It is kept here so it can be
        // restored at the end.
        NetworkInfo network = cm.getActiveNetworkInfo();
        assertTrue(network.isConnected());

        // While stopped, the broadcast does not make the monitor report a connection, even though
        // the network is up.
        controller.pause().stop();
        AdTestSupport.connectivityBroadcast();
        assertFalse(NetworkMonitor.getInstance().isNetworkConnected());

        // After resume the same broadcast is handled, and the flag turns true.
        controller.start().resume();
        AdTestSupport.connectivityBroadcast();
        assertTrue(NetworkMonitor.getInstance().isNetworkConnected());
        // Ads can only be requested once the sequence is loaded. The "none" placement then fails
        // to fill and carries the current flag, true.
        AdTestSupport.awaitEvent(activity, "onMediationServerSuccess, ", 1);
        ProviderManager.getInstance().showRewardedAd(activity, "none");
        assertEquals(1, AdTestSupport.count(activity, "onRewardedAdFailedToFill, none:true"));

        // A null active network plus a broadcast clears the flag, so the interstitial failure
        // carries false.
        shadowCm.setActiveNetworkInfo(null);
        AdTestSupport.connectivityBroadcast();
        AdTestSupport.later(() -> ProviderManager.getInstance().showInterstitialAd(activity, "none"));
        assertEquals(1, AdTestSupport.count(activity, "onInterstitialFailedToFill, none:false"));

        shadowCm.setActiveNetworkInfo(network);
        AdTestSupport.connectivityBroadcast();
        assertTrue(NetworkMonitor.getInstance().isNetworkConnected());
    }
}
