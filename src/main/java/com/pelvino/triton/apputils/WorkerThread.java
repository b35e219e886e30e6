package com.pelvino.triton.apputils;

import android.os.HandlerThread;

/**
 * The app's background thread, started with the main screen and ended with it.
 */
public class WorkerThread {
    private static HandlerThread thread;

    public static synchronized void prepare() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("worker");
            thread.start();
        }
    }

    public static synchronized void release() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }
}
