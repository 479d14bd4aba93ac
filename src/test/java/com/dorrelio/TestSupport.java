package com.dorrelio;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the engine stand-in's calls, the GL system's renderer calls, waiting for
 * background work, and a local HTTP server for the storage stand-in.
 */
public class TestSupport {
    /** Messages that the engine stand-in logged, in order. */
    public static List<String> nativeCalls() {
        return messages("GrumpyNative");
    }

    /**
     * Returns messages in log order; empty when nothing was logged under the tag.
     */
    public static List<String> messages(String tag) {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            result.add(item.msg);
        }
        return result;
    }

    /** The renderer of the activity's GL view, as the GL system would call it. */
    public static GLSurfaceView.Renderer renderer(Activity activity) {
        // Assumes the GL view is the first child of the content view.
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Reads the view's private field by name, so renaming m_renderer breaks every test using
        // this.
        return ReflectionHelpers.getField(view, "m_renderer");
    }

    /** Plays one frame, which runs the queued user events, and returns the user events native got so far. */
    public static List<String> userEvents(Activity activity) {
        // A null GL handle is passed; the frame is only needed to run the queued events.
        renderer(activity).onDrawFrame(null);
        List<String> result = new ArrayList<>();
        for (String call : nativeCalls()) {
            if (call.startsWith("NativeOnUserEvent(")) {
                // Strips the prefix and the closing parenthesis, e.g. "NativeOnUserEvent(onX, a)"
                // gives "onX, a".
                result.add(call.substring("NativeOnUserEvent(".length(), call.length() - 1));
            }
        }
        return result;
    }

    /** Runs the main looper until the condition holds (background threads may still be working). */
    public static void idleUntil(BooleanSupplier condition) {
        // Ten-second deadline on the real clock, not Robolectric's.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Idles before each check because background results are posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test instead of waiting forever.
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Serves the given path -> body map on 127.0.0.1 and points the storage stand-in at it; other
     * paths answer 404.
     */
    public static HttpServer serveStorage(Map<String, String> files) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body for 404; a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Set after start so the URL holds the port actually bound.
        System.setProperty("firebase.storage.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
