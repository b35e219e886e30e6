package com.pelvino.triton;

import android.content.Context;
import android.media.AudioManager;

import com.pelvino.tritonsdk.Moca;

/**
 * The phone's audio while calls run: enabled puts it in communication mode, reset gives the
 * normal mode back with the speaker off.
 */
public class CallAudioManager {

    private static CallAudioManager instance = null;

    public static CallAudioManager getInstance() {
        if (instance == null) {
            instance = new CallAudioManager();
        }
        return instance;
    }

    private AudioManager audioManager() {
        return (AudioManager) MainActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setEnabled(boolean enabled) {
        audioManager().setMode(enabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    public void reset() {
        Moca.instance().setSpeakerphoneOn(false);
        audioManager().setMode(AudioManager.MODE_NORMAL);
    }
}
