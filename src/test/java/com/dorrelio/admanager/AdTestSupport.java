package com.dorrelio.admanager;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorrelio.TestSupport;
import com.dorrelio.admanager.provider.Provider;
import com.dorrelio.admanager.provider.ProviderList;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Launching the game with a served mediation sequence, and reading the user events it sends. */
public class AdTestSupport {
    public static final String SEQUENCE_PATH = "/game-storage.example/mediation/android/com-dorrelio-match3.json";
    /** Instrumented, the package's System.currentTimeMillis (the 1 s ad guard) follows Robolectric's fake clock. */
    public static final String FAKE_CLOCK = "com.dorrelio.admanager.provider";
    /** What storage serves; tests may change it. */
    public static final Map<String, String> files = new HashMap<>();
    private static HttpServer server;

    public static void connectivityBroadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to registered receivers before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int count(Activity activity, String event) {
        return Collections.frequency(TestSupport.userEvents(activity), event);
    }

    public static void awaitEvent(Activity activity, String event, int times) {
        // At least, not exactly, so occurrences from earlier in the test count; each poll plays a
        // frame.
        TestSupport.idleUntil(() -> count(activity, event) >= times);
    }

    public static void serveSequence(String sequence) throws Exception {
        files.put(SEQUENCE_PATH, sequence);
        // Serves the shared files map, so later changes to it are seen by running requests.
        server = TestSupport.serveStorage(files);
    }

    public static void stopServer() {
        // Null when the test never served a sequence.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Launches the game with the sequence served and waits until the download started the providers. */
    public static MainActivity launchWithSequence(String sequence) throws Exception {
        serveSequence(sequence);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectivityBroadcast();
        // The server-success event is sent once the downloaded sequence has started the providers.
        awaitEvent(activity, "onMediationServerSuccess, ", 1);
        return activity;
    }

    /** Runs the request 2 s later on the fake clock, past the 1 s guard (needs @Config(instrumentedPackages = FAKE_CLOCK)). */
    public static void later(Runnable request) {
        // Advancing the fake clock before the request puts it past the 1 s guard since the
        // previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        request.run();
    }

    public static Provider provider(String id, String type) {
        // Reads the private static allProviders by name, so renaming it breaks this lookup.
        ProviderList all = ReflectionHelpers.getStaticField(ProviderManager.class, "allProviders");
        for (Provider provider : all.getProviders()) {
            // type.equals rather than provider.getType().equals, so a provider without a type does
            // not throw.
            if (provider.getId().equals(id) && type.equals(provider.getType())) {
                return provider;
            }
        }
        throw new AssertionError("no provider " + id + " " + type);
    }
}
