/*
 * Checks that the reload calls fetch the cross-promo feed and the mediation sequence from the
 * server again, instead of reusing what was loaded. It also checks that a feed with no apps turns
 * into the wall-unavailable event. A file map that counts lookups per path stands in for request
 * counting. The test waits on user events between steps, because each load finishes
 * asynchronously.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.serveStorage;
import static com.dorrelio.TestSupport.userEvents;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoReloadTest {
    /**
     * Server paths, as keys of the map the storage server reads: FEED is the cross-promo list and
     * SEQUENCE is the mediation config for this game.
     */
    private static final String FEED = "/game-storage.example/crosspromo/android/crosspromo.json";
    private static final String SEQUENCE = "/game-storage.example/mediation/android/com-dorrelio-match3.json";

    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Each get adds one to that path's count in hits. A hit count of 2 therefore means the path
     * was read once at startup and once on reload.
     */
    private final Map<String, String> files = new ConcurrentHashMap<String, String>() {
        @Override
        public String get(Object path) {
            hits.merge((String) path, 1, Integer::sum);
            return super.get(path);
        }
    };

    /**
     * Counts exact matches, so the waits below can require the first or the second occurrence of
     * an event.
     */
    private static int count(MainActivity activity, String event) {
        return Collections.frequency(userEvents(activity), event);
    }

    @Test
    public void reloadsFetchAgainAndAnEmptyFeedMakesTheWallUnavailable() throws Exception {
        HttpServer server = serveStorage(files);
        files.put(FEED, "{\"apps\":[{\"icon\":\"" + System.getProperty("firebase.storage.url")
                + "/icon.png\",\"title\":\"Other game\",\"package\":\"com.example.other\"}]}");
        files.put(SEQUENCE, "{\"enabled\":{}}");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ProviderManager manager = ProviderManager.getInstance();
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Both startup loads must finish before the feed changes. Otherwise the empty feed
            // could be served to the first load.
            idleUntil(() -> count(activity, "onCrossPromoWallReady, ") == 1 && count(activity, "onMediationServerSuccess, ") == 1);

            // An empty apps array counts as no wall, and reloading it must raise
            // onCrossPromoWallUnavailable.
            files.put(FEED, "{\"apps\":[]}");
            manager.reloadCrossPromoData(activity);
            idleUntil(() -> count(activity, "onCrossPromoWallUnavailable, ") == 1);
            assertEquals(2, (int) hits.get(FEED));

            // The sequence is unchanged, so success fires a second time. The hit count shows it
            // came from the server again.
            manager.reloadMediationData(activity);
            idleUntil(() -> count(activity, "onMediationServerSuccess, ") == 2);
            assertEquals(2, (int) hits.get(SEQUENCE));
        } finally {
            server.stop(0);
        }
    }
}
