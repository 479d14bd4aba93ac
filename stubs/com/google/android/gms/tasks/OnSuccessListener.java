// Stand-in for the Google Play services Tasks API in this project: callback for a successful Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
