/*
 * Plays 16-bit mono PCM on a voice-call AudioTrack and keeps a copy of every played 20 ms frame,
 * so the recorder can use it as an echo reference. Open sizes the frame and the track buffer and
 * joins the recorder's audio session, and StartPlayStream then starts two threads. The feeder
 * pulls one frame every 20 ms from MocaAudioPlayCallback into pendingFrames under queueLock. The
 * writer moves a full buffer of frames into mixBuffer, writes it to the track, and appends the
 * same frames, or silent ones, to outputFrames under outputLock. getPlayBuffer drains outputFrames
 * one frame at a time, and StopPlayer bumps playGeneration so the old threads exit.
 */
package com.pelvino.tritonsdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class MocaAudioPlayerImpl extends MocaAudioPlayer {

    private static final String TAG = "MocaAudioPlayerImpl";

    private AudioTrack audioTrack;

    private volatile boolean stopped;
    /**
     * Each worker captures this value when it is constructed and loops only while it still
     * matches, so incrementing it retires threads from an earlier start even after stopped is
     * reset to false.
     */
    private volatile int playGeneration = 0;
    private int bufferSize = 0;
    private byte[] mixBuffer;
    private byte[] silenceBuffer;
    /**
     * Frames produced by the feeder and not yet written to the track; guarded by queueLock.
     */
    private List<byte[]> pendingFrames;
    /**
     * Frames already written to the track, real or silent, held for getPlayBuffer; guarded by
     * outputLock.
     */
    private List<byte[]> outputFrames = new ArrayList<byte[]>();
    private ReentrantLock queueLock;
    private ReentrantLock outputLock = new ReentrantLock(true);
    /**
     * Bytes per 20 ms frame; 640 matches 16000 Hz mono 16-bit audio.
     */
    private int frameSize = 640;
    private int silentFrames = 0;
    /**
     * Counts StartPlayStream calls since the last StopPlayer; only the first of them starts the
     * worker threads.
     */
    private int startCount = 0;


    protected MocaAudioPlayerImpl() {
    }

    @Override
    protected void Open(int nSampleRate, int nSampleWidth, int nChannels, int framesPerBuffer, int framesPerBlock, int channelMode) {
        // The sample rate is taken from the third argument
        int minBufferSize = AudioTrack.getMinBufferSize(nChannels,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // Force frame size to 20ms: sampleRate * 1ch * 16 bit * 20ms
        frameSize = nChannels * 20 / 1000 * 2;

        // frameSize is used as a divisor here, so the rate argument must be at least 50 to keep it
        // nonzero. Multiplying before dividing keeps rates like 8000 exact: 8000 * 20 / 1000 * 2 =
        // 320 bytes. Rounding the buffer up to whole frames (3000 with 640-byte frames has
        // remainder 440 and becomes 3200) lets the writer fill it with exactly five frames.
        int remainder = minBufferSize % frameSize;
        if (remainder != 0) {
            minBufferSize += (frameSize - remainder);
        }
        bufferSize = minBufferSize;

        silentFrames = 0;

        try {
            // --- IMPORTANT: attach AudioTrack to SAME audio session as AEC ---
            int audioSessionId = MocaAudioRecorderImpl.getSessionId();
            // -1 means the recorder has not been opened, so the player shares the recorder's
            // session only when MocaAudioRecorderImpl.Open ran first; otherwise 0 is passed.
            if (audioSessionId == -1) {
                audioSessionId = 0;
            }

            // Releasing any earlier track lets Open be called again without keeping the old one
            // alive.
            if (audioTrack != null) {
                audioTrack.release();
            }
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    nChannels,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    audioSessionId
            );

            // The queues and locks are replaced only when the track was created; if anything above
            // throws, the previous ones remain, or null on a first call.
            pendingFrames = new ArrayList<byte[]>();
            outputFrames = new ArrayList<byte[]>();
            queueLock = new ReentrantLock(true);
            outputLock = new ReentrantLock(true);
            stopped = false;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open the audio track", ex);
        }

        // Prepare mix and silence buffers
        mixBuffer = new byte[bufferSize];
        Arrays.fill(mixBuffer, (byte) 0);

        // A new byte array is all zeros, which is silence in 16-bit PCM.
        silenceBuffer = new byte[bufferSize];
    }


    @Override
    protected void StartPlayStream() {
        try {
            // startCount is reset only by StopPlayer, so repeated starts without a stop are
            // ignored.
            startCount++;
            if (startCount > 1) {
                return;
            }

            audioTrack.play();
            stopped = false;

            // Stale frames from a previous run are dropped before the new threads start producing.
            queueLock.lock();
            pendingFrames.clear();
            queueLock.unlock();

            outputLock.lock();
            outputFrames.clear();
            outputLock.unlock();



            PlaybackFeeder feeder = new PlaybackFeeder();
            Thread feederThread = new Thread(feeder);
            feederThread.start();

            PlaybackWriter writer = new PlaybackWriter();
            Thread writerThread = new Thread(writer);
            writerThread.start();

        } catch (Exception ex) {
        }
    }

    @Override
    protected void StopPlayer() {
        try {
            startCount = 0;
            silentFrames = 0;
            // Both worker loops exit on this flag or on the generation change.
            playGeneration++;
            stopped = true;
            audioTrack.stop();
            queueLock.lock();
            pendingFrames.clear();
            queueLock.unlock();

            outputLock.lock();
            outputFrames.clear();
            outputLock.unlock();
        } catch (Exception ex) {
        }
    }

    private class PlaybackFeeder implements Runnable {
        /**
         * Initialized when StartPlayStream creates this object, before its thread starts.
         */
        private final int generation = playGeneration;
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int loopCount = 0;
            try {
                while (!stopped && generation == playGeneration) {
                    loopCount++;
                    int byteLength = frameSize;
                    // A new array is needed on each pass because the queue holds the reference;
                    // reusing one array would overwrite frames not yet written.
                    byte[] byteBuffer = new byte[byteLength];
                    byte[] tmpBuffer = new byte[20];

                    MocaAudioPlayCallback.playCallback(byteBuffer, byteLength, tmpBuffer, 0);

                    queueLock.lock();
                    pendingFrames.add(byteBuffer);
                    queueLock.unlock();

                    long curTime = System.currentTimeMillis();
                    // Pacing against the start time, not the previous pass, keeps drift from
                    // building up: on pass 5 with 93 ms elapsed it sleeps 100 - 93 = 7 ms, and a
                    // late pass gets no sleep so later passes catch up.
                    long delta = (loopCount * 20) - (curTime - startTime);
                    if (delta > 0) {
                        Thread.sleep(delta);
                    }
                }
            } catch (Exception e) {
                // Setting stopped also ends the writer loop.
                stopped = true;
            }
        }
    }

    private class PlaybackWriter implements Runnable {
        private final int generation = playGeneration;
        @Override
        public void run() {
            try {
                while (!stopped && generation == playGeneration) {
                    // Locks are taken queueLock then outputLock, and both are released before the
                    // track write, so the feeder and getPlayBuffer are not held up while that
                    // write blocks.
                    queueLock.lock();
                    outputLock.lock();
                    // A full buffer's worth of frames is required, e.g. 3200 / 640 = 5; with
                    // fewer, the queued frames wait for a later pass and silence is played
                    // instead.
                    if (pendingFrames.isEmpty() || pendingFrames.size() < (bufferSize / frameSize)) {
                        // Not enough frames queued: play silence
                        queueLock.unlock();

                        // One zero frame per slot is still recorded, so getPlayBuffer gets a
                        // reference frame for each 20 ms the track plays.
                        for (int i = 0; i < mixBuffer.length; i += frameSize) {
                            byte[] silentFrame = new byte[frameSize];
                            outputFrames.add(silentFrame);
                        }
                        outputLock.unlock();
                        

                        audioTrack.write(silenceBuffer, 0, mixBuffer.length);
                        silentFrames++;
                    } else {
                        // Real audio available
                        for (int i = 0; i < mixBuffer.length; i += frameSize) {
                            // The size check above guarantees enough frames for every slot, so
                            // remove(0) cannot run out.
                            byte[] frame = pendingFrames.remove(0);
                            System.arraycopy(frame, 0, mixBuffer, i, frame.length);
                            // The same arrays that go to the track are handed to getPlayBuffer, so
                            // the echo reference matches what was played.
                            outputFrames.add(frame);
                        }
                        queueLock.unlock();
                        outputLock.unlock();

                        audioTrack.write(mixBuffer, 0, mixBuffer.length);
                    }
                }
            } catch (Exception ex) {
                // On a failure the writer stops the track and empties both queues, so no stale
                // frames remain.
                stopped = true;
                audioTrack.stop();
                queueLock.lock();
                pendingFrames.clear();
                queueLock.unlock();

                outputLock.lock();
                outputFrames.clear();
                outputLock.unlock();
            }
        }
    }



    /**
     * Returns -1 when no played frame is waiting; otherwise copies the oldest frame and returns
     * frameSize. outBuffer must hold at least frameSize bytes, and it is left untouched when -1 is
     * returned.
     */
    public int getPlayBuffer(byte[] outBuffer) {
        int bytesCopied = -1;
        outputLock.lock();

        if (!outputFrames.isEmpty()) {
            byte[] frame = outputFrames.remove(0);
            System.arraycopy(frame, 0, outBuffer, 0, frameSize);
            bytesCopied = frameSize;
        }
        outputLock.unlock();


        return bytesCopied;
    }
}
