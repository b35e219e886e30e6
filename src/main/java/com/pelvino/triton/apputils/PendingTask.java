/*
 * A package-private Runnable whose run method has an empty body, so running it does nothing.
 */
package com.pelvino.triton.apputils;

class PendingTask implements Runnable {

    @Override
    public void run() {
    }
}
