package com.pelvino.triton.apputils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvino.triton.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Singleton that plays the call sounds (ringtone, ringback, lobby music), each kept under its
 * call id and a type such as "audio" or "ss" until removeSound stops it. The type "all" matches
 * every type of an id.
 */
public class VibrationPlayer {
    private static final VibrationPlayer instance = new VibrationPlayer();
    private final Map<String, SoundPlayer> sounds = new LinkedHashMap<>();
    private boolean vibrating;

    public static VibrationPlayer getInstance() {
        return instance;
    }

    /**
     * Plays resId, or the readable file at customPath in its place, once or looping; vibrate
     * vibrates along with it unless the ringer is silent.
     */
    public synchronized void addSound(String id, String type, boolean loop, boolean vibrate, int resId, String customPath) {
        removeSound(id, type);
        boolean custom = !TextUtils.isEmpty(customPath) && FileUtils2.isReadableFile(customPath);
        SoundPlayer player = new SoundPlayer(id, type, custom ? -1 : resId, customPath);
        player.setLooping(loop);
        sounds.put(id + "/" + type, player);
        player.play();
        if (vibrate && getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator vibrator = MainActivity.getInstance() == null ? null
                    : (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
                vibrating = true;
            }
        }
    }

    public synchronized void removeSound(String id, String type) {
        String prefix = id + "/";
        sounds.entrySet().removeIf(entry -> {
            boolean match = "all".equals(type) ? entry.getKey().startsWith(prefix) : entry.getKey().equals(prefix + type);
            if (match) {
                entry.getValue().stop();
            }
            return match;
        });
        if (sounds.isEmpty() && vibrating) {
            Vibrator vibrator = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibrating = false;
        }
    }

    public synchronized boolean isPlaying(String id) {
        for (Map.Entry<String, SoundPlayer> entry : sounds.entrySet()) {
            if (entry.getKey().startsWith(id + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id of the first sound still kept, or "" when none is.
     */
    public synchronized String getPlayingName() {
        for (String key : sounds.keySet()) {
            return key.substring(0, key.lastIndexOf('/'));
        }
        return "";
    }

    public int getRingerMode() {
        AudioManager audioManager = audioManager();
        return audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
    }

    private static AudioManager audioManager() {
        return MainActivity.getInstance() == null ? null
                : (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }
}
