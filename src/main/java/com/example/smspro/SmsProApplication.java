/*
 * Hands WorkManager its configuration when WorkManager.getInstance first asks the application for
 * one.
 */
package com.example.smspro;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Starts WorkManager on demand: the build links no library manifest, so WorkManager's own start-up
 * provider is not there.
 */
public class SmsProApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A default builder uses WorkManager's default executor and worker factory, which builds
        // workers such as FirstConnect through their (Context, WorkerParameters) constructor.
        return new Configuration.Builder().build();
    }
}
