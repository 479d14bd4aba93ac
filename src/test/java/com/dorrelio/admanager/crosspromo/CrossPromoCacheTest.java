/*
 * Checks the cross-promotion feed fallback. A previously cached feed is stored in shared
 * preferences, and the server answers with a body that is not JSON. The wall must still become
 * ready from the cached feed, and the first server event must report a parse error. The server is
 * stopped in a finally block.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.serveStorage;
import static com.dorrelio.TestSupport.userEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoCacheTest {
    @Test
    public void aFeedThatDoesNotParseFallsBackToTheCachedOneAndIsReportedAsAParseError() throws Exception {
        // commit writes synchronously, so the cached feed is present before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).edit()
                .putString("crosspromo", "{\"apps\":[{\"icon\":\"http://127.0.0.1/icon.png\",\"title\":\"Cached\",\"package\":\"com.example.cached\"}]}")
                .commit();
        // The feed path is answered with "<html>", which cannot parse as JSON.
        HttpServer server = serveStorage(Collections.singletonMap("/game-storage.example/crosspromo/android/crosspromo.json", "<html>"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The connectivity broadcast prompts the feed download.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Waits until the first cross-promo server event has been recorded.
            idleUntil(() -> userEvents(activity).stream().anyMatch(e -> e.startsWith("onCrossPromoServer")));

            List<String> events = userEvents(activity);
            assertTrue(events.contains("onCrossPromoWallReady, "));
            // The first server event must name parseRemoteJSON, showing the failure came from
            // parsing, not from the download.
            assertEquals("onCrossPromoServerError, parseRemoteJSON",
                    events.stream().filter(e -> e.startsWith("onCrossPromoServer")).findFirst().get());
        } finally {
            server.stop(0);
        }
    }
}
