// Stand-in for Firebase Storage in this project: a bucket/path whose download url points at the
// HTTP server named by the system property "firebase.storage.url".
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /**
     * Built locally here; real Firebase asks its storage service for the URL.
     */
    public Task<Uri> getDownloadUrl() {
        String base = System.getProperty("firebase.storage.url");
        if (base == null || base.isEmpty()) {
            return Task.forException(new IllegalStateException(
                    "no storage server is set (system property firebase.storage.url)"));
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return Task.forResult(Uri.parse(base + "/" + bucket + "/" + path));
    }
}
