/*
 * Runs the host initialization refresh in the background about once a day through WorkManager.
 * schedule registers a single named periodic job that needs a connected network. doWork loads the
 * local data source, leaves the outcome to InitializationRefreshRunner.runIfDue, and logs the
 * result's type and message.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.concurrent.TimeUnit;

public final class PeriodicInitializationWorker extends Worker {
  private static final String WORK_NAME = "host_initialization_refresh_24h";
  private static final long INTERVAL_HOURS = 24;

  public PeriodicInitializationWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  public static void schedule(Context context) {
    Constraints constraints =
        new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(
                PeriodicInitializationWorker.class, INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(constraints)
            .addTag(WORK_NAME)
            .build();
    // KEEP leaves an already enqueued job with this name untouched. Calling schedule on every
    // start therefore neither duplicates the job nor resets its 24-hour period.
    WorkManager.getInstance(context.getApplicationContext())
        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    AarLogger.i(
        "Periodic initialization scheduled: intervalHours="
            + INTERVAL_HOURS
            + ", requiresNetwork=connected, workName="
            + WORK_NAME);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    LocalDataSource localDataSource = LocalDataSource.getLocalDS(context);
    InitializationRefreshRunner.RefreshResult result =
        InitializationRefreshRunner.runIfDue(context, localDataSource, "Periodic worker");
    AarLogger.i(
        "Periodic initialization completed: result="
            + result.getType()
            + ", message="
            + result.getMessage());
    // Success is returned whatever the refresh result type was, so WorkManager does not retry or
    // back off; the next attempt comes with the next period.
    return Result.success();
  }
}
