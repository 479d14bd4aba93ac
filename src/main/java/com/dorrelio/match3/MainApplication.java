package com.dorrelio.match3;

import android.app.Application;

import com.dorrelio.admanager.provider.ProviderManager;

/**
 * The game's Application: lets the ad manager set up the ad SDKs that need the application.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity exists, so SDKs set up here are ready when MainActivity starts
        // the ad manager.
        ProviderManager.getInstance().onApplicationCreate(this);
    }
}
