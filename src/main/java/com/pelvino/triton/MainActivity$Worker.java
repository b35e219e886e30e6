/*
 * A Runnable whose run method is empty, so running it does nothing.
 */
package com.pelvino.triton;

class MainActivity$Worker implements Runnable {

    @Override
    public void run(){
    }

}
