/*
 * Shows stacked timed banners at the top of a screen, each with a countdown in seconds, and
 * removes each one when its time runs out. Every banner is a BannerEntry holding its view and two
 * runnables posted to the main looper. The tick refreshes the countdown once a second, and the
 * finish removes the view and runs the banner's callback. activeBanners tracks which banners are
 * visible. When the last one finishes, the container is hidden and callbacks queued through
 * awaitIdle fire. The lists have no locking, so calls belong on the main thread.
 */
package com.velnotra.switchpasspos;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class TopCountdownBannerController {
    private final ViewGroup bannerContainer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BannerEntry> activeBanners = new ArrayList<>();
    /**
     * Holds callbacks that wait until no banner is shown. dismiss clears them without running
     * them.
     */
    private final List<Runnable> idleCallbacks = new ArrayList<>();

    public TopCountdownBannerController(@NonNull ViewGroup bannerContainer) {
        this.bannerContainer = bannerContainer;
    }

    public void showSuccess(@NonNull String message, long durationMillis, @Nullable Runnable onFinished) {
        show(message, R.drawable.bg_top_banner_success, durationMillis, onFinished);
    }

    public void showError(@NonNull String message, long durationMillis, @Nullable Runnable onFinished) {
        show(message, R.drawable.bg_top_banner_error, durationMillis, onFinished);
    }

    public boolean isShowing() {
        return !activeBanners.isEmpty();
    }

    /**
     * Runs the callback at once when nothing is showing; otherwise it waits until the last active
     * banner finishes. A null callback is ignored.
     */
    public void awaitIdle(@Nullable Runnable callback) {
        if (callback == null) {
            return;
        }
        if (!isShowing()) {
            callback.run();
            return;
        }
        idleCallbacks.add(callback);
    }

    /**
     * Cancels every pending tick and finish, so no onFinished of a dismissed banner ever runs, and
     * drops queued idle callbacks unrun.
     */
    public void dismiss() {
        for (BannerEntry entry : new ArrayList<>(activeBanners)) {
            handler.removeCallbacks(entry.tickRunnable);
            handler.removeCallbacks(entry.finishRunnable);
        }
        activeBanners.clear();
        idleCallbacks.clear();
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Without a container nothing is shown, but onFinished still runs immediately so the caller's
     * flow continues.
     */
    private void show(@NonNull String message, @DrawableRes int backgroundRes, long durationMillis, @Nullable Runnable onFinished) {
        if (bannerContainer == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        View bannerView = LayoutInflater.from(bannerContainer.getContext())
                .inflate(R.layout.item_top_countdown_banner, bannerContainer, false);
        bannerView.setBackgroundResource(backgroundRes);

        TextView messageView = bannerView.findViewById(R.id.textTopBannerMessage);
        TextView countdownView = bannerView.findViewById(R.id.textTopBannerCountdown);
        messageView.setText(message);

        BannerEntry entry = new BannerEntry(bannerView, countdownView, durationMillis, onFinished);
        activeBanners.add(entry);
        bannerContainer.addView(bannerView);
        bannerContainer.setVisibility(View.VISIBLE);
        // The countdown is filled right away instead of waiting for the first tick one second
        // later.
        updateCountdown(entry);

        handler.postDelayed(entry.tickRunnable, 1000L);
        // The finish is posted for the full duration, separately from the tick chain, so removal
        // does not depend on when ticks happen to run.
        handler.postDelayed(entry.finishRunnable, durationMillis);
    }

    private void updateCountdown(@NonNull BannerEntry entry) {
        // Remaining time is measured against the fixed end stamp, so late ticks do not drift the
        // display. For example, 2400 ms left gives (2400 + 999) / 1000 = 3.
        long remainingMillis = Math.max(0L, entry.endsAtUptimeMs - SystemClock.uptimeMillis());
        // Round up to whole seconds and never show less than 1 while the banner is visible.
        int remainingSeconds = (int) Math.max(1L, (remainingMillis + 999L) / 1000L);
        entry.countdownView.setText(String.valueOf(remainingSeconds));
    }

    /**
     * Idle callbacks run when this was the last banner, and they run before this banner's own
     * onFinished.
     */
    private void finishBanner(@NonNull BannerEntry entry) {
        handler.removeCallbacks(entry.tickRunnable);
        handler.removeCallbacks(entry.finishRunnable);
        activeBanners.remove(entry);
        if (bannerContainer != null) {
            bannerContainer.removeView(entry.bannerView);
            if (activeBanners.isEmpty()) {
                bannerContainer.setVisibility(View.GONE);
                runIdleCallbacks();
            }
        }
        if (entry.onFinished != null) {
            entry.onFinished.run();
        }
    }

    private void runIdleCallbacks() {
        List<Runnable> callbacks = new ArrayList<>(idleCallbacks);
        idleCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private final class BannerEntry {
        private final View bannerView;
        private final TextView countdownView;
        private final long endsAtUptimeMs;
        private final Runnable onFinished;
        private final Runnable tickRunnable;
        private final Runnable finishRunnable;

        private BannerEntry(@NonNull View bannerView,
                            @NonNull TextView countdownView,
                            long durationMillis,
                            @Nullable Runnable onFinished) {
            this.bannerView = bannerView;
            this.countdownView = countdownView;
            // Uptime is the clock Handler.postDelayed uses, so the countdown and the finish share
            // one timeline.
            this.endsAtUptimeMs = SystemClock.uptimeMillis() + durationMillis;
            this.onFinished = onFinished;
            this.tickRunnable = new Runnable() {
                @Override
                public void run() {
                    updateCountdown(BannerEntry.this);
                    // The tick reschedules itself only while time remains. Removal is left to the
                    // finish runnable.
                    if (SystemClock.uptimeMillis() < endsAtUptimeMs) {
                        handler.postDelayed(this, 1000L);
                    }
                }
            };
            this.finishRunnable = () -> finishBanner(BannerEntry.this);
        }
    }
}
