/*
 * Handles the notification's delete intent: when the broadcast carries the service's notification
 * id, it starts the service again with recreateNotifications set, so the service reposts the
 * notification without touching its threads.
 */
package com.example.swsdumper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissReceiver extends BroadcastReceiver {
   // Restarts the service so the dismissed ongoing notification is shown again.
   @Override
   public final void onReceive(Context context, Intent intent) {
      int id = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
      if (id == MySwsService.notificationId.intValue()) {
         Intent serviceIntent = new Intent(context, MySwsService.class);
         serviceIntent.putExtra("recreateNotifications", true);
         context.startForegroundService(serviceIntent);
      }

   }
}
