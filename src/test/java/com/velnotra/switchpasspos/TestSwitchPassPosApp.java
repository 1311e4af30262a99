package com.velnotra.switchpasspos;

import android.util.Log;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The Application of every Robolectric run (Robolectric picks Test&lt;AppClass&gt;): WorkManager is
 * initialised before SwitchPassPosApp.onCreate schedules work, since Robolectric starts no
 * ContentProvider.
 */
public class TestSwitchPassPosApp extends SwitchPassPosApp {
    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this, new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        super.onCreate();
    }
}
