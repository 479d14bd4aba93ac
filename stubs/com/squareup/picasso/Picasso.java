// Stand-in for the Picasso image loader in this project: downloads images on background
// threads and sets them on ImageViews on the main thread (no caching).
package com.squareup.picasso;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Picasso {
    private static Picasso instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "Picasso-download");
        thread.setDaemon(true);
        return thread;
    });
    // the newest request given to each view; older results for that view are dropped
    private final Map<ImageView, RequestCreator> latest = new WeakHashMap<>();

    private Picasso() {
    }

    public static synchronized Picasso get() {
        if (instance == null) {
            instance = new Picasso();
        }
        return instance;
    }

    public RequestCreator load(String path) {
        return new RequestCreator(this, path);
    }

    synchronized void setLatest(ImageView target, RequestCreator request) {
        latest.put(target, request);
    }

    // true (and forgets the request) when request is still the newest one for target
    synchronized boolean takeIfLatest(ImageView target, RequestCreator request) {
        if (latest.get(target) != request) {
            return false;
        }
        latest.remove(target);
        return true;
    }
}
