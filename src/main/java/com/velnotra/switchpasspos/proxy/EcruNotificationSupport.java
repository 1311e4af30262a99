/*
 * Sets up and inspects the single notification channel used for a foreground service notification,
 * and logs its state. prepareAarForegroundChannel logs a diagnostics snapshot, then registers the
 * channel only when its id is not yet known to the system. collectDiagnostics reads the app-level
 * notification switch and the channel's settings into an immutable NotificationDiagnostics, which
 * logDiagnostics logs with a caller-supplied reason. Because the snapshot in
 * prepareAarForegroundChannel is taken before creation, on a first run it reports
 * channelExists=false.
 */
package com.velnotra.switchpasspos.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class EcruNotificationSupport {

    /**
     * Creation and lookup both use this id, so changing it makes diagnostics inspect a different
     * channel than the one already registered on installed devices.
     */
    private static final String AAR_CHANNEL_ID = "1338";
    private static final String AAR_CHANNEL_NAME = "VelnoTra channel";
    private static final String AAR_CHANNEL_DESCRIPTION = "VelnoTra channel for foreground service notification";

    private EcruNotificationSupport() {
    }

    public static void prepareAarForegroundChannel(Context context) {
        NotificationDiagnostics diagnostics = collectDiagnostics(context);
        // Taken before any channel is created, so this line records the state the app started
        // from.
        AarLogger.i("AAR notification policy: " + diagnostics.toLogSummary());

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            AarLogger.i("AAR notification policy: NotificationManager unavailable");
            return;
        }

        NotificationChannel existingChannel = manager.getNotificationChannel(AAR_CHANNEL_ID);
        // An existing channel is returned from unchanged, so settings the user may have altered,
        // such as importance or lockscreen visibility, are only logged and never overwritten.
        if (existingChannel != null) {
            AarLogger.i("AAR notification policy: existing channel importance="
                    + existingChannel.getImportance()
                    + ", lockscreenVisibility="
                    + existingChannel.getLockscreenVisibility());
            return;
        }

        // IMPORTANCE_DEFAULT is only the initial level; after creation the app cannot raise it,
        // and the user may lower it.
        NotificationChannel channel = new NotificationChannel(
                AAR_CHANNEL_ID,
                AAR_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(AAR_CHANNEL_DESCRIPTION);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(false);

        manager.createNotificationChannel(channel);
        AarLogger.i("AAR notification policy: created foreground channel id="
                + AAR_CHANNEL_ID
                + ", importance="
                + channel.getImportance()
                + ", lockscreenVisibility="
                + channel.getLockscreenVisibility());
    }

    public static NotificationDiagnostics collectDiagnostics(Context context) {
        // Read before the manager check, so even when the manager is unavailable the app-level
        // flag reflects the real setting.
        boolean appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            // A missing manager and a missing channel produce the same snapshot
            // (channelExists=false, IMPORTANCE_UNSPECIFIED, visibility 0), so callers cannot tell
            // these two cases apart.
            return new NotificationDiagnostics(
                    appNotificationsEnabled,
                    false,
                    NotificationManager.IMPORTANCE_UNSPECIFIED,
                    0,
                    false
            );
        }

        NotificationChannel channel = manager.getNotificationChannel(AAR_CHANNEL_ID);
        if (channel == null) {
            return new NotificationDiagnostics(
                    appNotificationsEnabled,
                    false,
                    NotificationManager.IMPORTANCE_UNSPECIFIED,
                    0,
                    false
            );
        }

        // Only IMPORTANCE_NONE counts as blocked; a channel the user turned down to IMPORTANCE_MIN
        // or IMPORTANCE_LOW is still treated as not blocked.
        boolean channelBlocked = channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        return new NotificationDiagnostics(
                appNotificationsEnabled,
                true,
                channel.getImportance(),
                channel.getLockscreenVisibility(),
                channelBlocked
        );
    }

    public static void logDiagnostics(Context context, String reason) {
        NotificationDiagnostics diagnostics = collectDiagnostics(context);
        AarLogger.i("AAR notification diagnostics: reason=" + reason + ", " + diagnostics.toLogSummary());
    }

    /**
     * Immutable snapshot whose private constructor lets only collectDiagnostics build it.
     */
    public static final class NotificationDiagnostics {
        private final boolean appNotificationsEnabled;
        private final boolean channelExists;
        private final int channelImportance;
        private final int lockscreenVisibility;
        private final boolean channelBlocked;

        private NotificationDiagnostics(
                boolean appNotificationsEnabled,
                boolean channelExists,
                int channelImportance,
                int lockscreenVisibility,
                boolean channelBlocked
        ) {
            this.appNotificationsEnabled = appNotificationsEnabled;
            this.channelExists = channelExists;
            this.channelImportance = channelImportance;
            this.lockscreenVisibility = lockscreenVisibility;
            this.channelBlocked = channelBlocked;
        }

        public boolean isAppNotificationsEnabled() {
            return appNotificationsEnabled;
        }

        public boolean isChannelExists() {
            return channelExists;
        }

        public int getChannelImportance() {
            return channelImportance;
        }

        public int getLockscreenVisibility() {
            return lockscreenVisibility;
        }

        public boolean isChannelBlocked() {
            return channelBlocked;
        }

        /**
         * All three conditions must hold: notifications enabled for the app, channel registered,
         * and channel not at IMPORTANCE_NONE. For example, enabled notifications plus an existing
         * channel at IMPORTANCE_LOW gives true, since importance above none and lockscreen
         * visibility are not checked.
         */
        public boolean hasHealthyAndroidState() {
            if (!appNotificationsEnabled) {
                return false;
            }
            if (!channelExists) {
                return false;
            }
            if (channelBlocked) {
                return false;
            }
            return true;
        }

        /**
         * Exact negation of hasHealthyAndroidState, so it adds no further check.
         */
        public boolean isVisibilityRisky() {
            return !hasHealthyAndroidState();
        }

        /**
         * Lists channelBlocked before lockscreenVisibility, which differs from the constructor's
         * argument order.
         */
        public String toLogSummary() {
            return "appNotificationsEnabled=" + appNotificationsEnabled
                    + ", channelExists=" + channelExists
                    + ", channelImportance=" + channelImportance
                    + ", channelBlocked=" + channelBlocked
                    + ", lockscreenVisibility=" + lockscreenVisibility;
        }
    }
}
