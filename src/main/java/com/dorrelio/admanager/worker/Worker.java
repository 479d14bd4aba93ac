package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * A part of the ad manager that follows the activity's lifecycle; every hook does nothing unless
 * overridden.
 */
public abstract class Worker {
    public void onActivityCreate(Activity activity) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    /**
     * Returns true when the worker took the back press.
     */
    public boolean onActivityBackPressed(Activity activity) {
        // False by default, so WorkerManager goes on to the next worker.
        return false;
    }
}
