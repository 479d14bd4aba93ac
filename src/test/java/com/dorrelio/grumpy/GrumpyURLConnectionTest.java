/*
 * Runs GrumpyURLConnection against a local HttpServer and reads what it reports to native code. A
 * GET of a 3000-character body arrives as several data chunks, followed by a completion call with
 * status and content type. A POST sends its method, header and payload. A port with no listener
 * gives the error callback. The connection is run directly on the test thread.
 */
package com.dorrelio.grumpy;

import android.view.ViewGroup;

import com.dorrelio.match3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GrumpyURLConnectionTest {
    /**
     * 3000 ASCII characters, enough to need more than one data chunk.
     */
    private static final String BODY = "0123456789".repeat(300);
    /**
     * Written by the server thread and read by the test, hence a concurrent map.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private GrumpyGLView view;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The length is set exactly, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, BODY.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY.getBytes(StandardCharsets.US_ASCII));
            }
        });
        server.createContext("/post", exchange -> {
            received.put("method", exchange.getRequestMethod());
            // String.valueOf turns a missing header into "null", so the map value is never null.
            received.put("header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Game")));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 means a 201 response with no body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A connection needs a GrumpyGLView, so the game activity is started for its view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (GrumpyGLView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private GrumpyURLConnection request(String tag, String url) {
        GrumpyURLConnection connection = new GrumpyURLConnection(view);
        connection.setTag(tag);
        connection.setURL(url);
        return connection;
    }

    /**
     * Idles until a call with the prefix shows up, then returns the last recorded call of any
     * kind. This expects completion to be the final native call.
     */
    private static String awaitLast(String prefix) {
        idleUntil(() -> nativeCalls().stream().anyMatch(c -> c.startsWith(prefix)));
        List<String> calls = nativeCalls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void getDeliversTheBodyInChunksThenStatusAndContentType() {
        request("get", base + "/big").run();
        assertEquals("NativeOnHttpRequestCompleted(get, 200, text/plain)", awaitLast("NativeOnHttpRequestCompleted(get"));
        // The tag and the trailing ")" are stripped, leaving each chunk's text.
        List<String> chunks = nativeCalls().stream()
                .filter(c -> c.startsWith("NativeOnHttpDataReceived(get, "))
                .map(c -> c.substring("NativeOnHttpDataReceived(get, ".length(), c.length() - 1))
                .collect(Collectors.toList());
        assertTrue(chunks.size() > 1);
        assertEquals(BODY, String.join("", chunks));
    }

    @Test
    public void postSendsPayloadAndHeaders() {
        GrumpyURLConnection post = request("post", base + "/post");
        post.setMethod("POST");
        post.addHeader("X-Game", "match3");
        post.setPayload("score=10".getBytes(StandardCharsets.UTF_8));
        post.run();
        assertEquals("NativeOnHttpRequestCompleted(post, 201, application/json)", awaitLast("NativeOnHttpRequestCompleted(post"));
        // Map.equals compares entries, so the concurrent map matches Map.of.
        assertEquals(Map.of("method", "POST", "header", "match3", "body", "score=10"), received);
    }

    @Test
    public void unreachableServerGivesTheErrorCallback() throws Exception {
        // The socket is opened and closed only to get a free port. Nothing listens there
        // afterwards, so the connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        request("down", "http://127.0.0.1:" + port + "/").run();
        idleUntil(() -> nativeCalls().contains("NativeOnHttpRequestError(down)"));
    }
}
