/*
 * Shows one interstitial through the manager and checks that the game hears it open and then close
 * for the requested placement. It also checks that the provider showed the expected placement.
 */
package com.dorrelio.admanager;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void interstitialShowsAndTellsTheGame() throws Exception {
        // The only placement, level_end, has a single map with facebook at weight 1, so facebook
        // is the provider chosen.
        MainActivity activity = AdTestSupport.launchWithSequence("{\"enabled\":{\"facebook\":true},"
                + "\"ads\":{\"interstitial\":{\"level_end\":[{\"facebook\":1}]}}}");

        ProviderManager.getInstance().showInterstitialAd(activity, "level_end");

        List<String> events = TestSupport.userEvents(activity);
        // Only the last two events are compared, because launching records earlier events in the
        // same list.
        assertEquals(Arrays.asList("onInterstitialOpened, level_end", "onInterstitialClosed, level_end"),
                events.subList(events.size() - 2, events.size()));
        // Index 1 is read because one InterstitialAd message is recorded before the show.
        assertEquals("show FACEBOOK_INTERSTITIAL_PLACEMENT", TestSupport.messages("InterstitialAd").get(1));
    }
}
