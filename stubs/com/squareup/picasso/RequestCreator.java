// Stand-in for Picasso's RequestCreator in this project: one image load, downloaded with
// URL/HttpURLConnection and decoded with BitmapFactory, then set on the target view.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RequestCreator {
    private static final String TAG = "Picasso";

    private final Picasso picasso;
    private final String url;

    RequestCreator(Picasso picasso, String url) {
        this.picasso = picasso;
        this.url = url;
    }

    // accepted for compatibility; nothing is cached anyway
    public RequestCreator memoryPolicy(MemoryPolicy policy, MemoryPolicy... additional) {
        return this;
    }

    public void into(final ImageView target) {
        if (target == null) {
            throw new IllegalArgumentException("Target must not be null.");
        }
        // Nothing checks the calling thread here, unlike Picasso, whose into throws when called
        // off the main thread.
        picasso.setLatest(target, this);
        picasso.executor.execute(() -> {
            final Bitmap bitmap = download();
            picasso.mainHandler.post(() -> {
                if (picasso.takeIfLatest(target, this) && bitmap != null) {
                    target.setImageBitmap(bitmap);
                }
            });
        });
    }

    private Bitmap download() {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            try {
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code < 200 || code >= 300) {
                        Log.e(TAG, "error loading " + url + ": HTTP " + code);
                        return null;
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        Log.e(TAG, "error loading " + url + ": could not decode image");
                    }
                    return bitmap;
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "error loading " + url + ": " + e, e);
            return null;
        }
    }
}
