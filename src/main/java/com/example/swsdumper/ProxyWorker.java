/*
 * Bridges MainActivity and MySwsService. The constructor builds an SwsUploadQueue only when the
 * host URL passes IsValidURL. startWorking puts that uploader in the service's static callBack and
 * passes printer and notification settings to startForegroundService as intent extras, while
 * stopWorking just stops the service. getStatus returns the uploader's state, or a fixed -2 status
 * when there is none.
 */
package com.example.swsdumper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.example.swsdumper.data.local.NotificationParams;
import com.example.swsdumper.data.local.PrinterParams;
import com.example.swsdumper.data.local.ReceiptParams;
import com.example.swsdumper.data.local.SwsHostParams;

public class ProxyWorker {
   private final String version;
   private final Context Owner;
   private final ProxyCallBack Callback;
   private final PrinterParams Params;
   private final NotificationParams notifParams;

   public void startWorking() {
      // Must be set before the start intent, because onStartCommand reads callBack when it builds
      // the relay and upload thread; it overwrites any earlier callback.
      MySwsService.callBack = this.Callback;
      Intent intent = new Intent(this.Owner, MySwsService.class);
      intent.putExtra("printerAddr", this.Params.getPrinterIP());
      // Mapping of settings to extras: printer mode becomes asPrinter, printer type starMode and
      // paper mode printPaper, matching the order MainActivity passes to PrinterParams.
      intent.putExtra("asPrinter", this.Params.getPrinterMode());
      intent.putExtra("starMode", this.Params.getPrinterType());
      intent.putExtra("printPaper", this.Params.getPaperMode());
      intent.putExtra("notificationTitle", this.notifParams.getTitle());
      intent.putExtra("notificationText", this.notifParams.getText());
      this.Owner.startForegroundService(intent);
   }

   public ProxyWorker(Context owner, SwsHostParams swsParams, PrinterParams printerParams, NotificationParams notificationParams, ReceiptParams receiptParams) {
      this.version = "1.5.0";
      this.Owner = owner;
      // Null swsParams, as in the stop-only worker, leaves Callback null and uploads off.
      this.Callback = swsParams != null && (ProxyWorker.IsValidURL(swsParams.getURL())) ? new SwsUploadQueue(swsParams, receiptParams) : null;
      this.Params = printerParams;
      this.notifParams = notificationParams;
      Log.e("SWS Trace", "ProxyWorker created. Version " + this.version);
   }

   // Uploads are only enabled over https to the known service hosts.
   private static boolean IsValidURL(String url) {
      Uri uri = url == null ? null : Uri.parse(url);
      // The host must end with one of three dotted suffixes, so a bare suffix with no subdomain
      // fails, as does any scheme other than https or a URL with no host.
      String host = uri == null || !"https".equals(uri.getScheme()) ? null : uri.getHost();
      return host != null && (host.endsWith(".northwind.example") || host.endsWith(".partnerone.example") || host.endsWith(".partnertwo.example"));
   }

   public ProxyCallBack.CurrentStatus getStatus() {
      ProxyCallBack.CurrentStatus status;
      if (this.Callback != null) {
         status = this.Callback.getStatus();
      } else {
         // -2 with zero queue length and an empty oldest item marks an uploader that was never
         // created.
         status = new ProxyCallBack.CurrentStatus(-2, "Uploader not initialized", 0, "");
      }

      return status;
   }

   public void stopWorking() {
      Intent intent = new Intent(this.Owner, MySwsService.class);
      // Only stops the service; its onDestroy shuts down the threads and releases the wake lock.
      this.Owner.stopService(intent);
   }
}
