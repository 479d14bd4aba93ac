// Stand-in for the Google Play services Tasks API in this project: callback for a failed Task.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
