/*
 * Shows one rewarded ad and checks that the game hears it open, grant the reward and close, in
 * that order and for the requested placement.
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
public class RewardedTest {
    @After
    public void tearDown() {
        AdTestSupport.stopServer();
    }

    @Test
    public void rewardedAdGrantsTheRewardForItsPlacement() throws Exception {
        // The single extra_life placement has facebook at weight 1, so facebook serves it.
        MainActivity activity = AdTestSupport.launchWithSequence("{\"enabled\":{\"facebook\":true},"
                + "\"ads\":{\"rewarded\":{\"extra_life\":[{\"facebook\":1}]}}}");

        ProviderManager.getInstance().showRewardedAd(activity, "extra_life");

        List<String> events = TestSupport.userEvents(activity);
        // Only the last three events are compared, because launching records earlier events in the
        // same list; the reward is granted before the close.
        assertEquals(Arrays.asList("onRewardedAdOpened, extra_life", "onRewardGranted, extra_life", "onRewardedAdClosed, extra_life"),
                events.subList(events.size() - 3, events.size()));
    }
}
