package com.example.swsdumper;

/**
 * The upload loop of MySwsService: sends the queued receipts of the SwsUploadQueue that was
 * MySwsService.callBack when the service started, in order, one second apart while the queue is
 * empty or the host refuses. Ends when its thread is interrupted.
 */
public class UploadRunnable implements Runnable {
    private final SwsUploadQueue uploader;

    public UploadRunnable(MySwsService service, String printerAddr) {
        uploader = (SwsUploadQueue) MySwsService.callBack;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (!uploader.sendQueuedReceipt()) Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
        }
    }
}
