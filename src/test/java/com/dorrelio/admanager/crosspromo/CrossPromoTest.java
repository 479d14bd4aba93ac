/*
 * Follows one cross-promo wall through its whole life. While offline, show fails and starts
 * nothing. Once connectivity is announced, the feed downloads and its raw JSON is stored in the
 * "admanager_prefs" preferences. Showing the wall then starts CrossPromoActivity, and tearing that
 * activity down reports the close to the game as a user event.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.serveStorage;
import static com.dorrelio.TestSupport.userEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {
    @Test
    public void downloadedFeedOpensTheWallAndClosingTellsTheGame() throws Exception {
        Map<String, String> files = new ConcurrentHashMap<>();
        HttpServer server = serveStorage(files);
        String feed = "{\"apps\":[{\"icon\":\"" + System.getProperty("firebase.storage.url")
                + "/icon.png\",\"title\":\"Other game\",\"package\":\"com.example.other\"}]}";
        files.put("/game-storage.example/crosspromo/android/crosspromo.json", feed);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // No feed has been fetched yet, because no connectivity broadcast has been sent. So
            // the call reports failure and starts no activity.
            ProviderManager.getInstance().showCrossPromoWall(activity);
            assertTrue(userEvents(activity).contains("onCrossPromoWallFailedToShow, "));
            assertNull(shadowOf(activity).getNextStartedActivity());

            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleUntil(() -> userEvents(activity).contains("onCrossPromoWallReady, "));
            // The cache holds the exact downloaded string under "crosspromo", not a re-serialized
            // copy.
            assertEquals(feed, activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE).getString("crosspromo", null));

            ProviderManager.getInstance().showCrossPromoWall(activity);
            assertTrue(userEvents(activity).contains("onCrossPromoWallOpened, "));
            Intent wall = shadowOf(activity).getNextStartedActivity();
            assertEquals(CrossPromoActivity.class.getName(), wall.getComponent().getClassName());
            // The intent carries the orientation as an int extra. The default of -1 tells a
            // missing extra apart from the expected 1.
            assertEquals(1, wall.getIntExtra("orientation", -1));

            ActivityController<CrossPromoActivity> wallController = Robolectric.buildActivity(CrossPromoActivity.class, wall).setup();
            // The single app in the feed gives a single row.
            assertEquals(1, ((CrossPromoListView) shadowOf(wallController.get()).getContentView()).getCount());
            // The wall reports closing while it is torn down through pause, stop and destroy.
            wallController.pause().stop().destroy();
            assertTrue(userEvents(activity).contains("onCrossPromoWallClosed, "));
        } finally {
            server.stop(0);
        }
    }
}
