/*
 * Plays a ring-style vibration of 2-second pulses spaced 3 seconds apart, with the pulse count set
 * by the SDK's vibrate mode. The single shared instance schedules pulses on its handler after
 * shouldVibrate checks the hardware and ringer settings, and cancel removes pulses not yet
 * started. System services come from MainActivity's current instance.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import com.pelvino.triton.MainActivity;
import com.pelvino.tritonsdk.MocaSettings;

public class VibrationManager {
    private static VibrationManager instance = new VibrationManager();
    /**
     * Bound to the looper of the thread that initialises the class, since the instance is created
     * in a static initializer.
     */
    private Handler handler = new Handler();
    private VibrationManager()
    {
    }

    public static VibrationManager getInstance()
    {
        return instance;
    }

    /**
     * A single runnable instance lets one removeCallbacks clear every scheduled pulse at once.
     */
    private Runnable vibrateRunnable = () -> ((Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);

    private static boolean shouldVibrate()
    {
        Vibrator vibrator = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        
        AudioManager audioManager = (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        
        // Vibrate ringer mode always vibrates and silent never does; in normal mode the system
        // "vibrate_when_ringing" setting decides, with 1 meaning on and a missing value read as 0.
        if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        } else if (mode == AudioManager.RINGER_MODE_SILENT) {
            return false;
        } else {
            Context context = MainActivity.getInstance().getApplicationContext();
            int value = Settings.System.getInt(context.getContentResolver(),
                    "vibrate_when_ringing", 0);

            if (value == 1) {
                return true;
            }
        }

        return false;
    }

    public void vibrate(MocaSettings.MOCA_VIBRATE_MODE vibrateMode)
    {
        // OFF returns before pending pulses are removed, so a pattern already scheduled keeps
        // running.
        if (vibrateMode == MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF) return;

        // A new call replaces any pattern in progress rather than adding pulses to it.
        handler.removeCallbacks(vibrateRunnable);
        boolean _vibrate = shouldVibrate();

        if (!_vibrate) {
            return;
        }

        // Modes not listed below keep a count of 0 and schedule nothing.
        int count = 0;
        switch (vibrateMode)
        {
            case VIBRATE_MODE_SHORT:
                count = 1;
                break;
            case VIBRATE_MODE_DEFAULT:
                count = 3;
                break;
            case VIBRATE_MODE_LONG:
                count = 5;
                break;
        }

        for (int i = 0; i < count; ++i) {
            // In default mode, pulses start at 0, 3000 and 6000 ms, and vibration ends at 8
            // seconds.
            handler.postDelayed(vibrateRunnable, (i * 3000));
        }
    }

    public void cancel()
    {
        // Only pending pulses are removed; a pulse already started runs its full 2 seconds.
        handler.removeCallbacks(vibrateRunnable);
    }
}
