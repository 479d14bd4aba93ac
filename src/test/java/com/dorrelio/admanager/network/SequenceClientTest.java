/*
 * Checks that a downloaded mediation sequence is stored verbatim in preferences and kept by
 * SequenceClient. It also checks that only the providers the sequence enables start loading ads:
 * with facebook on, both Facebook ad types load their placements and HeyzapAds receives nothing.
 */
package com.dorrelio.admanager.network;

import android.content.SharedPreferences;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.AdTestSupport;
import com.dorrelio.match3.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SequenceClientTest {
    /**
     * Enables facebook and disables facebook_backfill, with no ad entries.
     */
    private static final String SEQUENCE = "{\"enabled\":{\"facebook\":true,\"facebook_backfill\":false},\"ads\":{}}";

    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void downloadedSequenceIsCachedAndStartsTheProvidersItEnables() throws Exception {
        MainActivity activity = AdTestSupport.launchWithSequence(SEQUENCE);

        SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", 0);
        assertEquals(SEQUENCE, prefs.getString("sequence", null));
        assertEquals(SEQUENCE, SequenceClient.getInstance().getJSONObject().toString());
        // TestSupport.messages records calls per class name. Exactly one loadAd per Facebook ad
        // type is expected.
        assertEquals("[loadAd FACEBOOK_INTERSTITIAL_PLACEMENT]", TestSupport.messages("InterstitialAd").toString());
        assertEquals("[loadAd FACEBOOK_REWARDED_PLACEMENT]", TestSupport.messages("RewardedVideoAd").toString());
        assertTrue(TestSupport.messages("HeyzapAds").isEmpty());
    }
}
