package com.example.swsdumper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Shows MySwsService.lastReceipt in receiptView (may be null: nothing is shown), checking twice a
 * second for a new one until interrupted.
 */
public class LastReceiptUpdater extends Thread {
    private final ImageView receiptView;
    private final Handler mainHandler;

    public LastReceiptUpdater(ImageView receiptView, Handler mainHandler) {
        this.receiptView = receiptView;
        this.mainHandler = mainHandler;
    }

    @Override
    public void run() {
        Bitmap shown = null;
        try {
            while (!isInterrupted() && receiptView != null) {
                Bitmap receipt = MySwsService.lastReceipt;
                if (receipt != shown) {
                    shown = receipt;
                    mainHandler.post(() -> receiptView.setImageBitmap(receipt));
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
    }
}
