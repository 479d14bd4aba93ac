package com.dorrelio.match3;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.dorrelio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric (README: mvn test -Dtest=Launch): launches MainActivity, hands
 * it the sticky connectivity broadcast as a device does, waits for the storage downloads, plays the
 * GL system's calls into the renderer, and prints the log, the engine stand-in's calls among it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        // Sent before the activity starts: a sticky broadcast still reaches a receiver registered
        // later, as it does on a device.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity running: " + activity.getLocalClassName() + ", resumed: " + !activity.isFinishing());

        // The sequence and cross-promotion downloads report on the main looper.
        for (int i = 0; i < 100 && !(downloaded("onSequenceServer") && downloaded("onCrossPromoServer")); i++) {
            // Runs what the downloads posted to the main looper; at most 100 rounds of 50 ms,
            // about 5 s, then the test goes on regardless.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        GLSurfaceView.Renderer renderer = TestSupport.renderer(activity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Calls come in GLSurfaceView's order (created, changed to the display size, then frames),
        // with null for the GL objects.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * True once ProviderManager has logged a message that begins with the event name.
     */
    private static boolean downloaded(String event) {
        return TestSupport.messages("ProviderManager").stream().anyMatch(message -> message.startsWith(event));
    }
}
