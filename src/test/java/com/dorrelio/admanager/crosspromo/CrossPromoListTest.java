/*
 * Checks that the cross-promo wall shows only usable apps from the downloaded feed, in a fixed
 * order, and that tapping a row or its button starts the right intent. The test registers one
 * launchable package with Robolectric's package manager and serves a feed that mixes valid and
 * broken entries. It brings the game's activity online so the feed downloads, then opens the wall
 * from the intent that was started. Finally it reads each adapter row and fires clicks.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.serveStorage;
import static com.dorrelio.TestSupport.userEvents;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoListTest {
    /**
     * Builds one feed entry. With org.json, putting a null value removes the key, so a null
     * argument leaves that field out of the entry entirely rather than storing a JSON null.
     */
    private static JSONObject app(String icon, String title, String packageName, Integer priority) throws Exception {
        return new JSONObject().put("icon", icon).put("title", title).put("package", packageName).put("priority", priority);
    }

    @Test
    public void wallListsOtherCompleteAppsNotInstalledFirstByPriorityAndTapsOpenThem() throws Exception {
        // Makes "com.example.installed" look installed, with a MAIN/LAUNCHER activity. This gives
        // the wall a launch intent to use, which is why that row's button reads "Open" and why the
        // last click resolves to this component.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        packages.installPackage(installed);
        ComponentName launcher = new ComponentName("com.example.installed", "com.example.installed.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        // A concurrent map, because the server thread reads entries while the test thread writes
        // them. The feed is added after serveStorage starts.
        Map<String, String> files = new ConcurrentHashMap<>();
        HttpServer server = serveStorage(files);
        // The icon URL points at the same storage base the code under test reads from the
        // "firebase.storage.url" property.
        String icon = System.getProperty("firebase.storage.url") + "/icon.png";
        // Eight entries, of which the assertion below keeps three. Dropped are the game's own
        // package (com.dorrelio.match3, which MainActivity belongs to), a missing icon, an empty
        // icon, a missing title and a missing package. The three left are First (no priority),
        // Second (priority 2) and Installed (priority 0).
        files.put("/game-storage.example/crosspromo/android/crosspromo.json", new JSONObject().put("apps", new JSONArray()
                .put(app(icon, "This game", "com.dorrelio.match3", null))
                .put(app(null, "No icon", "com.example.noicon", null))
                .put(app("", "Empty icon", "com.example.emptyicon", null))
                .put(app(icon, null, "com.example.notitle", null))
                .put(app(icon, "No package", null, null))
                .put(app(icon, "Installed", "com.example.installed", 0))
                .put(app(icon, "Second", "com.example.second", 2))
                .put(app(icon, "First", "com.example.first", null))).toString());

        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The connectivity broadcast is what starts the download. Without it the ready event
            // never arrives and idleUntil keeps waiting.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idleUntil(() -> userEvents(activity).contains("onCrossPromoWallReady, "));
            ProviderManager.getInstance().showCrossPromoWall(activity);
            // showCrossPromoWall only starts an intent, so the test builds CrossPromoActivity
            // itself from that intent.
            CrossPromoActivity wall = Robolectric.buildActivity(CrossPromoActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            CrossPromoListView list = (CrossPromoListView) shadowOf(wall).getContentView();

            List<String> rows = new ArrayList<>();
            // Passing a null convertView makes the adapter inflate a fresh row. Ids 2 and 3 are
            // the title TextView and the action Button that the rows use.
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                rows.add(((TextView) row.findViewById(2)).getText() + ":" + ((Button) row.findViewById(3)).getText());
            }
            // Not-installed apps come first with "Install", and the installed app comes last with
            // "Open". First, which has no priority, sorts ahead of Second, which has priority 2.
            assertEquals(Arrays.asList("First:Install", "Second:Install", "Installed:Open"), rows);

            list.performItemClick(null, 0, 0);
            Intent store = shadowOf(wall).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.example.first", store.getDataString());

            // Clicking the button of row 2 (Installed), rather than the row itself, starts the
            // launcher component registered above.
            list.getAdapter().getView(2, null, list).findViewById(3).performClick();
            assertEquals(launcher, shadowOf(wall).getNextStartedActivity().getComponent());
        } finally {
            server.stop(0);
        }
    }
}
