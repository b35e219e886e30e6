/*
 * Captures 16-bit mono microphone audio in 640-byte frames and hands each one to native code with
 * a frame the player has just played. Open builds the AudioRecord with echo cancellation and noise
 * suppression where available, publishes its session id for the player, and requests communication
 * mode. StartRecordStream starts a reader thread and a callback thread. The reader splits each
 * read into frames queued in pendingFrames under queueLock. The callback thread takes one frame
 * every 20 ms, pulls a playback frame through getPlayBuffer and calls
 * MocaAudioRecordCallback.recordCallback, and StopRecorder sets stopped so both threads exit.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class MocaAudioRecorderImpl extends MocaAudioRecorder {

    private static final String TAG = "MocaAudioRecorderImpl";

    protected MocaCommon.Geometry mAudioInfo;
    protected AudioRecord mRecorder;
    private final Context context;
    private final MocaAudioPlayerImpl player;
    private boolean stopped;
    /**
     * Static, so this start guard is shared by every recorder instance; only the first
     * StartRecordStream after a StopRecorder starts threads.
     */
    private static int startCount;
    private int callbackFlag;
    private byte[] readBuffer;
    /**
     * Static and -1 until Open creates a recorder; MocaAudioPlayerImpl.Open reads it to join this
     * session.
     */
    private static int sessionId = -1;
    private List<byte[]> pendingFrames;
    private ReentrantLock queueLock;
    /**
     * Handler() binds to the looper of the thread that constructs the recorder, so mode changes
     * run on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The audio mode in effect before communication mode was applied; -1 means none has been
     * saved.
     */
    private int savedAudioMode = -1;
    private long createdAt = System.currentTimeMillis();
    private int busyCount = 0;
    private AcousticEchoCanceler echoCanceler;
    private android.media.audiofx.NoiseSuppressor noiseSuppressor;


    protected MocaAudioRecorderImpl(Context context, MocaAudioPlayerImpl player) {
        this.context = context;
        this.player = player;
    }

    protected static int getSessionId() {
        return sessionId;
    }

    @Override
    protected void Open(int samplingRate, int sampleSize, int number_of_channels, int audioSource, int audioFormat, int flag) {
        try {
            mAudioInfo = new MocaCommon.Geometry(samplingRate, sampleSize, number_of_channels, audioSource, audioFormat, flag);
            // The sample rate is taken from the third argument
            int bufferSize = AudioRecord.getMinBufferSize(number_of_channels, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Rounding up to whole 640-byte frames lets the reader split each full read evenly:
            // 1500 has remainder 220 and becomes 1920, three frames. The AudioRecord itself gets
            // four times this size.
            if (bufferSize % 640 != 0) {
                bufferSize += (640 - bufferSize % 640);
            }

            // Effects and any earlier recorder are released before rebuilding, so Open can run
            // again, as reopen does.
            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
            if (mRecorder != null) {
                mRecorder.release();
            }

            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    number_of_channels,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize * 4
            );

            // Set before the effects are created; the player must be opened after this point to
            // share the session.
            sessionId = mRecorder.getAudioSessionId();

            // Both effects attach to the recorder's session; create may return null, which leaves
            // that effect off.
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(mRecorder.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }


            if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                noiseSuppressor =
                        android.media.audiofx.NoiseSuppressor.create(mRecorder.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }


            // Posted to the handler, so the mode switch happens asynchronously rather than before
            // Open returns.
            setCommunicationMode(true);

            // These are created only when nothing above threw; on failure the exception is logged
            // and the earlier state is kept.
            readBuffer = new byte[bufferSize];
            pendingFrames = new ArrayList<byte[]>();
            queueLock = new ReentrantLock(true);
            stopped = false;
            callbackFlag = 0;
        } catch (final Exception e) {
            Log.e(TAG, "Failed to open the audio recorder", e);
        }
    }

    @Override
    protected void StartRecordStream() {
        try {
            busyCount = 0;
            startCount++;
            if (startCount > 1) {
                return;
            }

            // Applied again on each real start; it changes nothing if the mode is already
            // communication.
            setCommunicationMode(true);


            stopped = false;

            if (mRecorder != null) {
                // startRecording is skipped for a recorder that failed to initialize, but the
                // threads below still start.
                if (mRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    mRecorder.startRecording();
                }
            }


            queueLock.lock();
            pendingFrames.clear();
            queueLock.unlock();

            RecordReader readerLoop = new RecordReader();
            Thread readerThread = new Thread(readerLoop);
            readerThread.start();

            RecordCallbackLoop callbackLoop = new RecordCallbackLoop();
            Thread callbackThread = new Thread(callbackLoop);
            callbackThread.start();

        } catch (Exception e) {
        }
    }

    @Override
    protected void StopRecorder() {
        try {
            busyCount = 0;
            startCount = 0;
            stopped = true;
            // The queue is cleared both before and after the recorder stops, so frames the reader
            // adds while stop runs are also dropped.
            queueLock.lock();
            pendingFrames.clear();
            queueLock.unlock();
            if (mRecorder != null) {
                mRecorder.getState();
                mRecorder.stop();
            }

            queueLock.lock();
            pendingFrames.clear();
            queueLock.unlock();
        } catch (Exception e) {
        }
    }

    private class RecordReader implements Runnable {
        @Override
        public void run() {
            try {
                while (!stopped) {
                    // read blocks until data arrives; zero or error results are skipped and the
                    // loop retries.
                    int read = mRecorder.read(readBuffer, 0, readBuffer.length);
                    if (read <= 0) {
                        continue;
                    }
                    int offset = 0;
                    int index = 0;
                    // Each pass copies a full 640 bytes; readBuffer's length is a multiple of 640,
                    // so the copy stays in bounds even after a short read.
                    while (offset < read) {
                        byte[] frame = new byte[640];
                        System.arraycopy(readBuffer, offset, frame, 0, 640);
                        queueLock.lock();
                        pendingFrames.add(frame);
                        queueLock.unlock();

                        offset += 640;
                        index++;
                    }

                    if (index > 0) {
                        // Sleeps 18 ms per queued frame, e.g. 54 ms after three frames, a little
                        // less than the 60 ms of audio they hold.
                        Thread.sleep(index * 18);
                    }
                }
            } catch (Exception e) {
                stopped = true;
            }
        }
    }

    private class RecordCallbackLoop implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            long startTime = System.currentTimeMillis();
            int loopCount = 0;
            // Reused across passes: getPlayBuffer leaves it untouched when it returns -1, so the
            // callback gets the last playback frame copied, or zeros before any.
            byte[] tmpBuffer = new byte[640];
            int bytesRead = 0;
            int index = 0;
            try {
                while (!stopped) {
                    loopCount++;
                    // At most one microphone frame is consumed per pass; an empty queue skips
                    // straight to the pacing step.
                    if (!pendingFrames.isEmpty()) {
                        queueLock.lock();
                        byte[] frame = pendingFrames.remove(0);
                        queueLock.unlock();
                        if (frame != null) {
                            bytesRead = player.getPlayBuffer(tmpBuffer);
                            index = 0;
                            // While playback frames are available, fetch up to three more, keeping the last one
                            while (bytesRead > 0 && index < 3) {
                                // Each extra fetch replaces the previous playback frame, so up to
                                // four queued playback frames are consumed per microphone frame,
                                // with 3 ms between tries.
                                Thread.sleep(3);
                                bytesRead = player.getPlayBuffer(tmpBuffer);
                                index++;
                            }
                            MocaAudioRecordCallback.recordCallback(frame, tmpBuffer, 640, callbackFlag);

                        }
                    }
                    long currentTime = System.currentTimeMillis();
                    // Same drift-free pacing as the player's feeder: pass n is scheduled for n *
                    // 20 ms after the start.
                    long delta = (loopCount * 20) - (currentTime - startTime);
                    if (delta > 0) {
                        Thread.sleep(delta);
                    }
                }
            } catch (Exception e) {
                stopped = true;
            }
        }
    }

    protected void reopen() {
        // Rebuilds only a recorder that exists but is not initialized, using the settings saved by
        // the last Open, so mAudioInfo must already be set.
        if (mRecorder != null && mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {

            Open(mAudioInfo.samplingRate, mAudioInfo.sampleSize, mAudioInfo.numberOfChannels, mAudioInfo.audioSource, mAudioInfo.audioFormat, mAudioInfo.flag);
        }
    }


    public void setCommunicationMode(final boolean enable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioManager am =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (enable) {
                    int currentMode = am.getMode();
                    // Only a real switch saves the mode, so a repeated enable cannot overwrite it
                    // with communication mode itself.
                    if (currentMode != AudioManager.MODE_IN_COMMUNICATION) {
                        savedAudioMode = currentMode;
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                } else {
                    // Disabling restores the saved mode only if one was saved; savedAudioMode is
                    // not reset afterwards.
                    if (savedAudioMode != -1) {
                        am.setMode(savedAudioMode);
                    }
                }
            }
        });
    }

    private final java.lang.Runnable micInUseRunnable = new java.lang.Runnable() {
        @Override
        public void run() {
            // Resets the busy counter before showing the notice.
            busyCount = 0;
            MocaImpl.showToast("Mic in use");
        }
    };
}
