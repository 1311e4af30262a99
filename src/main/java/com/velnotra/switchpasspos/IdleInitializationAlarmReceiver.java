/*
 * goAsync keeps the broadcast open while a separate thread runs the refresh. The finally block
 * then re-arms the alarm, releases the wake lock and finishes the broadcast, whether or not the
 * refresh throws.
 */
package com.velnotra.switchpasspos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

/**
 * Idle initialization alarm target.
 *
 * Runs the due initialization check on a background thread under a wake lock, then re-arms the
 * next alarm through {@link IdleInitializationScheduler}.
 */
public final class IdleInitializationAlarmReceiver extends BroadcastReceiver {

    /**
     * The lock releases itself after 90 s even if the worker thread never reaches release, which
     * caps how long the device is held awake.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 90_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // A null intent is logged as an empty action; the action is not checked, so any broadcast
        // delivered here triggers the refresh.
        String action = intent == null ? "" : intent.getAction();
        AarLogger.i("Idle initialization alarm fired: action=" + action);
        // finish() in the worker's finally is the only place this broadcast is completed; skipping
        // it would leave the broadcast pending.
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        Thread worker = new Thread(() -> {
            PowerManager.WakeLock wakeLock = null;
            try {
                wakeLock = acquireWakeLock(appContext);
                LocalDataSource localDS = LocalDataSource.getLocalDS(appContext);
                InitializationRefreshRunner.RefreshResult result =
                        InitializationRefreshRunner.runIfDue(appContext, localDS, "Idle alarm");
                AarLogger.i("Idle initialization alarm completed: result=" + result.getType()
                        + ", message=" + result.getMessage());
            } finally {
                // Re-arming comes first in the finally block because each alarm fires only once;
                // without this, no further idle alarm would be set.
                IdleInitializationScheduler.schedule(appContext);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                pendingResult.finish();
            }
        }, "idle-initialization-alarm");
        worker.start();
    }

    /**
     * Returns null when PowerManager is unavailable, and the refresh then runs without a lock.
     * With reference counting off, a single release frees the lock, and after the timeout isHeld()
     * is false, so release is skipped.
     */
    private PowerManager.WakeLock acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            AarLogger.i("Idle initialization alarm wake lock skipped: PowerManager unavailable");
            return null;
        }
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "SwitchPassPOS:IdleInitialization");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        return wakeLock;
    }
}
