/*
 * Declares one static native entry point that takes playback and display byte buffers with their
 * sizes.
 */
package com.pelvino.tritonsdk;

final class MocaAudioPlayCallback {
	
	
    protected static native void playCallback(byte[] play_buffer,
                                              int play_buffer_size, byte[] display_buffer, int display_buffer_size);
}
