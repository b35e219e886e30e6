/*
 * Sends queued pending requests, one at a time and in order, to a callback's handleSyncResult on a
 * background thread. enqueue adds to a static shared queue and starts a new dispatcher whenever
 * none is alive and running. The callback handed over by the call that starts the thread is used
 * for every request that thread takes. stopAll clears the queue and lets the thread exit.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;

class StatusDispatcher extends Thread {
    private static final String tag = StatusDispatcher.class.getSimpleName();
    private static final ArrayList<MocaCommon.PendingRequest> queue = new ArrayList<>();

    private volatile boolean running = true;
    private static StatusDispatcher worker;

    private final MocaImplCB callback;

    StatusDispatcher(MocaImplCB callback) {
        this.callback = callback;
    }

    protected static void stopAll() {
        if (worker != null && worker.running) {
            worker.halt();
        }
    }

    protected static void enqueue(MocaImplCB callback, MocaCommon.PendingRequest r) {
        synchronized (queue) {
            queue.add(r);
            queue.notify();
            // A new thread starts only when none is usable. Calls made while it runs only add to
            // the queue, and their callback argument is not used.
            if (worker == null || !worker.isAlive() || !worker.running) {
                worker = new StatusDispatcher(callback);
                worker.start();
            }
        }
    }

    private void halt() {
        running = false;
        synchronized (queue) {
            // Pending requests are dropped, and notify wakes a waiting loop so it can see running
            // as false.
            queue.clear();
            queue.notify();
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                MocaCommon.PendingRequest p;
                synchronized (queue) {
                    if (queue.size() == 0) {
                        queue.wait();
                        continue;
                    }
                    // Takes from the head, so requests are handled in the order they were added.
                    p = queue.remove(0);
                }
                // Runs outside the lock, so enqueue can add requests while one is being handled.
                // An exception here ends the thread, and the next enqueue starts a new one.
                callback.handleSyncResult(p.retries, p.type, p.secure, p.target, p.headers);
            }
        } catch (Exception ex) {
        }
    }
}
