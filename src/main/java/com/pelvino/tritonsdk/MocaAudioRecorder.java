/*
 * Abstract recorder lifecycle: Open configures, StartRecordStream begins capture and StopRecorder
 * ends it, with implementations supplying each step.
 */
package com.pelvino.tritonsdk;

public abstract class MocaAudioRecorder {
    protected abstract void Open(int samplingRate,
                                 int sampleSize,
                                 int number_of_channels, int audioSource,
                                 int audioFormat, int flag);

    protected abstract void StartRecordStream();

    protected abstract void StopRecorder();
}
