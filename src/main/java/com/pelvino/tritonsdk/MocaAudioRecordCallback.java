/*
 * Declares the native entry point that receives each captured audio frame.
 */
package com.pelvino.tritonsdk;

/*package*/ final class MocaAudioRecordCallback
{
	protected static native void recordCallback(byte[] data, byte[] output, int length, int callType);
	
}
