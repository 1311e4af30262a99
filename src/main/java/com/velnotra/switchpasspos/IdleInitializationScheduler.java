/*
 * Reads the last initialization and last attempt times from LocalDataSource, turns them into one
 * absolute wall-clock trigger time, and arms an idle-allowed RTC_WAKEUP alarm that broadcasts to
 * IdleInitializationAlarmReceiver. The PendingIntent has a fixed request code and action, so each
 * call replaces the previously armed alarm rather than adding another.
 */
package com.velnotra.switchpasspos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

/**
 * Computes and arms the next idle initialization alarm.
 *
 * The next window is one day after the last initialization (or one day from now if there was none).
 * If that has already passed, it is one hour after the last attempt; if that has passed too, a short
 * catch-up alarm is armed.
 */
final class IdleInitializationScheduler {

    static final String ACTION_IDLE_INITIALIZATION =
            "com.velnotra.ecru.IDLE_INITIALIZATION";

    /**
     * Together with the action, this fixed code identifies the PendingIntent, which is what lets a
     * later schedule overwrite the earlier alarm.
     */
    private static final int REQUEST_CODE_IDLE_INITIALIZATION = 6201;
    private static final long CATCH_UP_DELAY_MS = 60_000L;

    private IdleInitializationScheduler() {
    }

    static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        LocalDataSource localDS = LocalDataSource.getLocalDS(appContext);
        long now = System.currentTimeMillis();
        long lastInitializationMs = localDS.loadLastInitializationAtMs();
        long lastAttemptMs = localDS.loadLastInitializationAttemptAtMs();
        long triggerAtMs = resolveNextTriggerAtMs(now, lastInitializationMs, lastAttemptMs);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, nothing is armed and the method returns after logging.
        if (alarmManager == null) {
            AarLogger.i("Idle initialization alarm not scheduled: AlarmManager unavailable");
            return;
        }
        // setAndAllowWhileIdle can fire during Doze, but the platform may defer the delivery time.
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                idleInitializationPendingIntent(appContext));
        AarLogger.i("Idle initialization alarm scheduled: triggerAtMs=" + triggerAtMs
                + ", delayMs=" + Math.max(0L, triggerAtMs - now)
                + ", lastInitializationAtMs=" + lastInitializationMs
                + ", lastInitializationAttemptAtMs=" + lastAttemptMs);
    }

    /**
     * Returns a time later than now in every branch. For example, with no recorded attempt
     * (lastAttemptMs of 0) and an overdue daily window, retryCandidate equals now, which fails the
     * strict check, so the result is now plus 60000.
     */
    private static long resolveNextTriggerAtMs(long now, long lastInitializationMs, long lastAttemptMs) {
        long dailyCandidate = lastInitializationMs <= 0L
                ? now + CashierSessionManager.INITIALIZATION_INTERVAL_MS
                : lastInitializationMs + CashierSessionManager.INITIALIZATION_INTERVAL_MS;

        if (dailyCandidate > now) {
            return dailyCandidate;
        }

        long retryCandidate = lastAttemptMs <= 0L
                ? now
                : lastAttemptMs + CashierSessionManager.INITIALIZATION_RETRY_INTERVAL_MS;

        if (retryCandidate > now) {
            return retryCandidate;
        }
        return now + CATCH_UP_DELAY_MS;
    }

    private static PendingIntent idleInitializationPendingIntent(Context context) {
        // The explicit component and package limit delivery to this app's receiver, and
        // FLAG_IMMUTABLE stops senders from altering the intent.
        Intent intent = new Intent(context, IdleInitializationAlarmReceiver.class)
                .setAction(ACTION_IDLE_INITIALIZATION)
                .setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_IDLE_INITIALIZATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
