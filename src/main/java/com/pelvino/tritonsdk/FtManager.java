/*
 * Runs file transfers one at a time on a single background worker thread. startWorker must be
 * called before enqueue or cancel have any effect, and both of them pass copies of the given
 * FtTransfer. The worker's loop waits on its queue, starts a FileTransferThread for the head item
 * and records the item's id in activeIds. No other transfer starts until that id is cleared by
 * cancel or by a Complete or Failed callback. All status callbacks are passed on to the static
 * listener, which is called without a null check, so setListener should come first.
 */
package com.pelvino.tritonsdk;

import java.util.ArrayList;
import java.util.List;

final class FtManager {
    private static final String tag = "ag";

    private static FtWorker worker;
    private static FileTransferListener listener;

    public static void setListener(FileTransferListener _listener) {
        if (listener != _listener) listener = _listener;
    }

    private FtManager() {}

    public static boolean startWorker() {
        // Replaces a worker only when it is missing or its thread has ended. It returns false if a
        // live worker already exists.
        if (worker == null || !worker.isAlive()) {
            // Clears the dead worker's lists before it is dropped.
            if (worker != null) stopWorker();
            worker = new FtWorker();
            worker.setName("FtThread_"+System.currentTimeMillis());
            worker.start();
            return true;
        }
        return false;
    }

    public static boolean enqueue(FtTransfer header) {
        if (worker != null) {
            worker.enqueue(new FtTransfer(header));
            return true;
        }
        return false;
    }

    public static void stopWorker() {
        if (worker != null) worker.shutdown();
    }

    public static boolean cancel(FtTransfer header) {
        // Only the transfer currently running can be cancelled. Items that are only queued give
        // false.
        if (worker != null) {
            return worker.cancel(new FtTransfer(header));
        }
        return false;
    }

    private static class FtWorker extends Thread implements FileTransferListener {

        /**
         * Set to false by shutdown. The loop sees the change after a wait is woken or after the
         * current pass.
         */
        private volatile boolean running = true;
        /**
         * Ids of transfers that have started. Only run adds to it, and only after seeing it empty,
         * so it holds at most one id.
         */
        private final List<String> activeIds = new ArrayList<>();
        private FileTransferThread currentTask;
        /**
         * The pending transfers. This list is also the lock and wait monitor that guards
         * activeIds.
         */
        private final List<FtTransfer> queue = new ArrayList<>();

        public void shutdown() {
            running = false;
            synchronized (queue) {
                activeIds.clear();
                queue.clear();
                // notifyAll wakes a waiting run loop, so it sees running as false and exits.
                queue.notifyAll();
            }
        }

        public void enqueue(FtTransfer header) {
            synchronized (queue) {
                queue.add(header);
                queue.notify();
            }
        }

        public boolean cancel(FtTransfer header) {
            if (currentTask != null && currentTask.isAlive() && currentTask.hasFlag(header.getItemId())) {
                synchronized (queue) {
                    // Freeing the active slot lets the next transfer start once the loop is woken.
                    activeIds.remove(header.getItemId());
                }
                currentTask.cancel();
                return true;
            }
            return false;
        }

        @Override
        public void onMocaFtStatus(FtTransfer header, long currentSize, long completeSize) {
            listener.onMocaFtStatus(header, currentSize, completeSize);
        }

        @Override
        public void onMocaFtStatus(FtTransfer header, boolean isUpload, MocaCommon.MessageStatus status, String message) {
            // Complete and Failed are the terminal statuses, and only they take the item off the
            // queue and free the active slot.
            if (status == MocaCommon.MessageStatus.Complete || status == MocaCommon.MessageStatus.Failed) {
                synchronized (queue) {
                    for (FtTransfer item : queue) {
                        if (item.isSameItem(header.getItemId())) {
                            queue.remove(item);
                            activeIds.remove(header.getItemId());
                            // Breaking right after remove stops the for-each loop before it can
                            // throw ConcurrentModificationException.
                            break;
                        }
                    }
                }
                listener.onMocaFtStatus(header, isUpload, status, message);
                // wake the worker so the next queued transfer can start
                synchronized (queue) {
                    // Wakes the run loop, which may be waiting for activeIds to empty.
                    queue.notify();
                }
            } else {
                listener.onMocaFtStatus(header, isUpload, status, message);
            }
        }

        @Override
        public void run() {
            try {
                while (running) {
                    FtTransfer header;
                    synchronized (queue) {
                        // After any wake-up the loop starts over, so running and the queue are
                        // checked again.
                        if (queue.size() == 0) {
                            queue.wait();
                            continue;
                        }
                        // The head stays in the queue while it runs. It is removed only by its
                        // terminal status callback.
                        header = queue.get(0);
                    }
                    // only one transfer runs at a time
                    synchronized (queue) {
                        // Waits while a transfer is active, so transfers run one after another in
                        // queue order.
                        if (activeIds.size() != 0) {
                            queue.wait();
                            continue;
                        }
                    }
                    if (header != null) {
                        currentTask = new FileTransferThread(header);
                        currentTask.setListener(this);
                        synchronized (queue) {
                            activeIds.add(header.getItemId());
                        }
                        currentTask.start();
                    }
                }
            } catch (Exception ex) {
            }

            // Any exception, including an interrupt during wait, ends the loop. The remaining
            // queue is then dropped.
            queue.clear();
        }
    }
}
