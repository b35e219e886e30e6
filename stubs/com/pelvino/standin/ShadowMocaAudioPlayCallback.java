/*
 * Robolectric shadow of MocaAudioPlayCallback's native method (test and start runs only): the
 * engine stand-in has no far end to play, so the playout buffer stays silent.
 */
package com.pelvino.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvino.tritonsdk.MocaAudioPlayCallback")
public class ShadowMocaAudioPlayCallback {

    @Implementation
    protected static void playCallback(byte[] play, int playLength, byte[] display, int displayLength) {
        java.util.Arrays.fill(play, 0, Math.min(playLength, play.length), (byte) 0);
    }
}
