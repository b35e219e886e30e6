/*
 * Declares three protected abstract hooks for a subclass: Open with format and buffer settings,
 * StartPlayStream and StopPlayer.
 */
package com.pelvino.tritonsdk;

public abstract class MocaAudioPlayer {

	protected abstract void Open(int samplesPerSec, int bitsPerSample, int bytesPerFrame,
			int framesPerBuffer, int framesPerBlock, int bMonoPlay);
	
	protected abstract void StartPlayStream();
	
	protected abstract void StopPlayer();
}
