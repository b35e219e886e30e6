/*
 * Robolectric shadow of MocaAudioRecordCallback's native method (test and start runs only): the
 * engine stand-in takes the recorded frame and sends it nowhere.
 */
package com.pelvino.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvino.tritonsdk.MocaAudioRecordCallback")
public class ShadowMocaAudioRecordCallback {

    @Implementation
    protected static void recordCallback(byte[] data, byte[] output, int length, int callType) {
    }
}
