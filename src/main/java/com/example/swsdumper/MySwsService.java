/*
 * A foreground service that hosts the printer listeners. onStartCommand posts the persistent
 * notification, then on a real start reads printer settings from intent extras and creates each
 * missing piece: a ServerThread, listeners on ports 9100 and 9101 built either as
 * VirtualPrinterConnection or as TcpProxyConnection sharing one ReceiptRelay and queue, a partial
 * wake lock, and an upload thread when the static callBack is an SwsUploadQueue. Every field is
 * created only when null, so repeated starts reuse running threads; onDestroy stops them in turn
 * and releases the wake lock. callBack and lastReceipt are static and so shared across the app.
 */
package com.example.swsdumper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;

public class MySwsService extends Service {
    /**
     * Used as the notification ID, the dismiss intent's request code and, as a string, the channel
     * ID.
     */
    public static final Integer notificationId = 1338;
    /**
     * Set by ProxyWorker.startWorking before the service starts; null when the upload host was
     * rejected.
     */
    public static ProxyCallBack callBack = null;
    /**
     * volatile, so a receipt written on one thread is visible to reads on others.
     */
    public static volatile Bitmap lastReceipt = null;
    public Thread uploadThread = null;
    public ServerThread printerServer = null;
    public ConnectionThread port9100Connection = null;
    public ConnectionThread port9101Connection = null;
    public final Messenger messenger = new Messenger(new MessageHandler());
    /**
     * Starts with one QueueItem from the instance initializer and is shared with the relay in
     * proxy mode.
     */
    public final LinkedList<QueueItem> queue = new LinkedList<>();
    public ReceiptRelay queueRelay = null;
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Kept across restarts: missing or empty extras leave the previous text in place.
     */
    public String notificationTitle = "";
    public String notificationText = "";

    // Closes the thread's socket and waits for the thread to finish.
    public static void stopConnection(ConnectionThread thread) {
        // Closing the socket first lets the thread end, so join can return; join has no time
        // limit, and close errors and interruption are both swallowed.
        if (thread != null) {
            if (thread.serverSocket != null)
                try {
                    thread.serverSocket.close();
                }
                catch (IOException e) {
                }
            try {
                thread.join();
            }
            catch (InterruptedException e) {
            }
        }

    }

    {
        // Instance initializers run before any constructor body, so the queue already holds one
        // item when onStartCommand builds the relay.
        queue.add(new QueueItem(this));
    }

    /**
     * The channel is created again on every call; creating a channel whose ID already exists only
     * updates its name and description.
     */
    public final Notification buildNotification(Context context, String titleValue, String textValue) {
        Intent dismissIntent = new Intent(context, NotificationDismissReceiver.class);
        dismissIntent.putExtra("EXTRA_NOTIFICATION_ID", notificationId);
        // FLAG_IMMUTABLE marks the pending intent as not changeable by whoever fires it; newer
        // Android versions require a mutability flag.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent launchIntent = new Intent(context, MainActivity.class);

        // Tapping the notification opens MainActivity.
        PendingIntent tapPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationChannel channel = new NotificationChannel(notificationId.toString(), "Northwind channel", NotificationManager.IMPORTANCE_DEFAULT);

        channel.setDescription("Northwind channel for foreground service notification");
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationId.toString());
        // If the user dismisses the notification, the delete intent reaches
        // NotificationDismissReceiver, which shows it again.
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titleValue)
                .setContentText(textValue).setContentIntent(tapPendingIntent)
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setDeleteIntent(dismissPendingIntent)
                .build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Bound clients talk to the service through messages that MessageHandler handles.
        return messenger.getBinder();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String title;
        String text;
        boolean recreate = false;
        // A null intent, as in a sticky restart, skips the extras and keeps the last title and
        // text.
        if (intent != null) {
            recreate = intent.getBooleanExtra("recreateNotifications", false);

            title = intent.getStringExtra("notificationTitle");
            if (title != null && !title.isEmpty()) {
                notificationTitle = title;
            }
            text = intent.getStringExtra("notificationText");
            if (text != null && !text.isEmpty()) {
                notificationText = text;
            }
        }
        // From Android 10 the foreground service type is passed explicitly; connected-device is
        // used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            this.startForeground(notificationId.intValue(), this.buildNotification(this, notificationTitle, notificationText), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else
            this.startForeground(notificationId.intValue(), this.buildNotification(this, notificationTitle, notificationText));
        // A restart that only recreates the notification keeps the running threads
        if (intent != null && !recreate) {
            Log.e("SWS Trace", "SwS service started (" + Integer.toString(startId) + ")");
            String addr = intent.getStringExtra("printerAddr");
            boolean asPrinter = intent.getBooleanExtra("asPrinter", false);
            boolean starMode = intent.getBooleanExtra("starMode", false);
            boolean printPaper = intent.getBooleanExtra("printPaper", false);
            InetAddress inetAddr;
            // Only a virtual printer with paper printing off runs without a printer address
            // (inetAddr null); otherwise a failed lookup returns here with no threads started
            // while the notification stays up.
            if (!printPaper && asPrinter) {
                inetAddr = null;
            } else {
                try {
                    inetAddr = InetAddress.getByName(addr);
                } catch (Exception e) {
                    return START_STICKY;
                }
            }
            // Each thread is made only while its field is null, so a second start with new
            // settings leaves the running threads as they are.
            if (printerServer == null)
                {
                    printerServer = new ServerThread(starMode);
                    printerServer.start();
                }
                if( port9100Connection == null )
                {
                    // Virtual printer mode gives each port its own VirtualPrinterConnection; proxy
                    // mode gives both ports TcpProxyConnections that share one ReceiptRelay over
                    // the queue.
                    if (asPrinter) port9100Connection = new VirtualPrinterConnection(this, inetAddr, 9100, starMode, callBack);
                    else {
                        if (queueRelay == null) queueRelay = new ReceiptRelay(this, queue, callBack);
                        port9100Connection = new TcpProxyConnection(inetAddr, 9100, queueRelay);
                    }
                    port9100Connection.start();
                }
                if( port9101Connection == null )
                {
                    if (asPrinter) port9101Connection = new VirtualPrinterConnection(this, inetAddr, 9101, starMode, callBack);
                    else {
                        if (queueRelay == null) queueRelay = new ReceiptRelay(this, queue, callBack);
                        port9101Connection = new TcpProxyConnection(inetAddr, 9101, queueRelay);
                    }
                    port9101Connection.start();
                }
                PowerManager pwrMgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);

                // A partial wake lock: the CPU stays awake while the screen may turn off.
                // Taken once, like the threads; onDestroy releases it.
                if (wakeLock == null) {
                    wakeLock = pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ECRU:running");
                    wakeLock.acquire();
                }
                if( uploadThread == null )
                {
                        // A null callBack fails instanceof, so without an accepted upload host no
                        // upload thread starts.
                        if (callBack != null && (callBack instanceof SwsUploadQueue))
                    {
                        // The runnable receives the raw printer address string, which may be null
                        // in virtual printer mode.
                        Runnable worker = new UploadRunnable(this, addr);
                        uploadThread = new Thread(worker);
                        uploadThread.start();
                    }
                }
            }
            // Sticky, so the system may restart the service with a null intent.
            return START_STICKY;
        }

    @Override
    public final void onDestroy() {
        // Each stop closes, joins and clears its field in turn, so a later start on a new instance
        // finds nulls.
        if (printerServer != null) {
            MySwsService.stopConnection(printerServer);
            printerServer = null;
        }
        if (port9100Connection != null) {
            MySwsService.stopConnection(port9100Connection);
            port9100Connection = null;
        }
        if( port9101Connection != null )
        {
            MySwsService.stopConnection(port9101Connection);
            port9101Connection = null;
        }
        if( uploadThread != null )
        {
            // Interrupt asks the upload thread to stop, then join waits for it with no time limit.
            uploadThread.interrupt();
            try
            {
                uploadThread.join();
            }
            catch(InterruptedException e) {}
            uploadThread = null;
        }
        // Only released if onStartCommand took it, which happens only on a start whose address
        // checks passed.
        if( wakeLock != null ) wakeLock.release();
        Log.e("SWS Trace", "SwS service stopped");
    }
}
