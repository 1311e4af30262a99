package com.example.swsdumper;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler behind MySwsService's Messenger, on the main thread. No client binds to the service, so
 * no message arrives and none is handled.
 */
public class MessageHandler extends Handler {
    public MessageHandler() {
        super(Looper.getMainLooper());
    }
}
