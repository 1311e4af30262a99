package com.example.swsdumper;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Hands captured print jobs on in the order they were captured (the connections of both ports
 * share it): each job's printout becomes MySwsService.lastReceipt, and callBack (when not null)
 * gets uploadReceipt(text, image, ref), the image being the printout as a base64 PNG for a job with
 * graphics and null otherwise.
 */
public class ReceiptRelay {
    public final MySwsService service;
    public final LinkedList<QueueItem> queue;
    public final ProxyCallBack callBack;

    public ReceiptRelay(MySwsService service, LinkedList<QueueItem> queue, ProxyCallBack callBack) {
        this.service = service;
        this.queue = queue;
        this.callBack = callBack;
    }

    /**
     * Hands on the jobs of a proxied session: what the POS sent (its DE_DATA_RECEIVED records), read
     * with the service's printer type and split at paper cuts.
     */
    public void relay(EventLog session, String ref) {
        ByteBuffer records = ByteBuffer.wrap(session.toByteArray());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        while (records.remaining() >= 17) {
            byte type = records.get();
            records.position(records.position() + 12);
            int length = records.getInt();
            if (type == TransferEvent.DE_DATA_RECEIVED.code) sent.write(records.array(), records.position(), length);
            records.position(records.position() + length);
        }
        boolean starMode = service.printerServer != null && service.printerServer.starMode;
        InputStream in = new ByteArrayInputStream(sent.toByteArray());
        try {
            boolean more = true;
            while (more) {
                QueueItem job = new QueueItem(service);
                job.ref = ref;
                more = job.read(in, null, null, starMode);
                publish(job);
            }
        } catch (IOException e) {
            // a byte array does not fail
        }
    }

    /**
     * Queues the job and hands on every queued one; jobs with no text and no graphics are dropped.
     */
    public void publish(QueueItem job) {
        synchronized (queue) {
            queue.add(job);
            while (!queue.isEmpty()) {
                QueueItem next = queue.removeFirst();
                String text = next.text();
                if (text.isEmpty() && !next.hasImage) continue;
                Bitmap printout = next.render();
                MySwsService.lastReceipt = printout;
                if (callBack != null) callBack.uploadReceipt(text, next.hasImage ? png(printout) : null, next.ref);
            }
        }
    }

    private static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
