/*
 * Each play stops and releases any earlier MediaPlayer, then creates a new one, so one instance
 * plays one sound at a time. The setters take effect only at the next play. The completion
 * listener counts finished plays and restarts until loopCount is reached, then stops and calls the
 * caller's listener. A main-looper handler runs the timed stop, and stop cancels it.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvino.triton.MainActivity;

/**
 * Plays one sound (name and type only label it for the caller): a raw resource, or when the
 * resource is -1 the file at path, or a Uri. It
 * plays once, loopCount times, or loops until stopped, and stops by itself after the duration
 * when one is set.
 */
public class SoundPlayer {
    private final int resId;
    private final String path;
    private final Uri uri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener listener;
    private boolean looping;
    private boolean vibrate;
    /**
     * The default of 1 means one play. Zero or less also plays once, because the count is checked
     * only after a completion.
     */
    private int loopCount = 1;
    /**
     * Counts finished plays and is reset by each play.
     */
    private int played;
    private int durationSeconds;

    public SoundPlayer(String name, String type, int resId, String path) {
        this.resId = resId;
        this.path = path;
        this.uri = null;
    }

    public SoundPlayer(String name, String type, Uri uri) {
        // -1 marks "no resource", so play uses the uri.
        this.resId = -1;
        this.path = null;
        this.uri = uri;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setLoopCount(int count) {
        this.loopCount = count;
    }

    public void setDurationSeconds(int seconds) {
        this.durationSeconds = seconds;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setListener(MediaPlayer.OnCompletionListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void play() {
        // Cancels any pending timed stop first; otherwise an old timer could cut off the new
        // sound.
        stop();
        Context context = MainActivity.getInstance();
        if (context == null) {
            return;
        }
        // A resource takes precedence, so a path given with any resId other than -1 is never used.
        if (resId != -1) {
            player = MediaPlayer.create(context, resId);
        } else if (uri != null) {
            player = MediaPlayer.create(context, uri);
        } else if (!TextUtils.isEmpty(path) && FileUtils2.isReadableFile(path)) {
            // An unreadable path leaves player null, and play returns without sound.
            player = MediaPlayer.create(context, Uri.parse(path));
        }
        if (player == null) {
            return;
        }
        played = 0;
        player.setLooping(looping);
        player.setOnCompletionListener(mp -> {
            // With loopCount 3, the first and second completions restart and the third stops. With
            // setLooping(true), MediaPlayer reports no completion, so only stop or the duration
            // ends playback.
            if (++played < loopCount) {
                mp.start();
                return;
            }
            stop();
            if (listener != null) {
                listener.onCompletion(mp);
            }
        });
        player.start();
        if (durationSeconds > 0) {
            // For example, 30 seconds posts stop after 30000 ms.
            handler.postDelayed(this::stop, durationSeconds * 1000L);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
        }
    }

    public void stop() {
        // Removes every pending callback, including the duration timeout.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                // Stop may throw in some player states. The exception is caught so that release
                // still runs.
                player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            player.release();
            player = null;
        }
    }
}
