package com.dorrelio.match3;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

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
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity running: " + activity.getLocalClassName() + ", resumed: " + !activity.isFinishing());

        // The sequence and cross-promotion downloads report on the main looper.
        for (int i = 0; i < 100 && !(downloaded("onSequenceServer") && downloaded("onCrossPromoServer")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "m_renderer");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
    }

    private static boolean downloaded(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProviderManager")) {
            if (item.msg.startsWith(event)) {
                return true;
            }
        }
        return false;
    }
}
