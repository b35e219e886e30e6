/*
 * Switches the audio route between speaker, earpiece and Bluetooth SCO through the system
 * AudioManager for tone, voice and default phases. The constructor records the speakerphone flag,
 * mode and voice-call volume. All three enable methods go through applyAudioRoute, which sets the
 * mode and routing and records the resulting speakerphone state. restoreAudioState later reuses
 * that recorded state, and applySpeakerState puts back the saved volume.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.media.AudioManager;

final class AudioRouter {

    public final static String TAG = "x";
    private final AudioManager audioManager;
    private boolean originalSpeakerphone;
    private boolean speakerphoneOn = false;
    private int originalMode;
    private int originalVolume;

    public AudioRouter(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        saveAudioState();
    }

    /**
     * For "tone" with invitation true the mode is left alone, and a connected A2DP device or wired
     * headset turns the speaker request off. Every other call sets the mode: MODE_NORMAL for
     * "tone", MODE_IN_COMMUNICATION for any other phase.
     */
    private void applyAudioRoute(final String phase, final boolean invitation) {
        boolean editInvitation = invitation;
        if (phase.equals("tone") && invitation) {
            if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn()) {
                editInvitation = false;
            }
        } else {
            int currentMode = audioManager.getMode();
            if (phase.equals("tone")) {
                if (currentMode != AudioManager.MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } else if (currentMode != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }

        // save speaker current state
        speakerphoneOn = audioManager.isSpeakerphoneOn();

        // When the speaker is wanted and A2DP is on, Bluetooth SCO is switched off first. The
        // speaker is then turned on only if it was off.
        if (editInvitation) {
            if (audioManager.isBluetoothA2dpOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            if (!speakerphoneOn) {
                audioManager.setSpeakerphoneOn(true);
            }

        } else {
            // Otherwise an A2DP device gets the audio over SCO with the speaker off. With no A2DP,
            // the speaker is turned off only if it was on.
            if (audioManager.isBluetoothA2dpOn()) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            } else if (speakerphoneOn) {
                audioManager.setSpeakerphoneOn(false);
            }
        }

        // read speaker current state
        speakerphoneOn = audioManager.isSpeakerphoneOn();
    }

    private void saveAudioState() {
        this.originalSpeakerphone = audioManager.isSpeakerphoneOn();
        this.originalMode = audioManager.getMode();
        this.originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public void restoreAudioState() {

        float percent = 0.7f;
        // Sets 70% of the stream maximum, truncated: for example, a maximum of 5 gives (int) 3.5 =
        // 3.
        int newVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * percent);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newVolume, 0);

        // Uses the speaker state last recorded by applyAudioRoute or isSpeakerphoneOn, not the one
        // saved at construction.
        audioManager.setSpeakerphoneOn(this.speakerphoneOn);
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

    }

    /**
     * With value true, a speaker that is off is turned on, and a speaker already on is set back to
     * the flag saved at construction. With value false the route is untouched. In both cases the
     * voice-call volume returns to the value saved at construction.
     */
    public void applySpeakerState(boolean value) {
        if (value) {
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            } else if (this.audioManager.isSpeakerphoneOn() != this.originalSpeakerphone) {
                audioManager.setSpeakerphoneOn(this.originalSpeakerphone);
            }
        }
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.originalVolume, 0);
    }

    /**
     * Only the first argument is used, as the invitation flag for the "tone" phase.
     */
    public void enableToneRoute(boolean tone, boolean reservedFirst, boolean reservedSecond) {
        applyAudioRoute("tone", tone);
    }

    public void enableVoiceRoute(boolean bluetoothAvailable) {
        applyAudioRoute("voice", bluetoothAvailable);
    }

    /**
     * Refreshes the cached flag from the system before returning it, so a later restoreAudioState
     * applies this reading.
     */
    public boolean isSpeakerphoneOn() {
        speakerphoneOn = audioManager.isSpeakerphoneOn();
        return this.speakerphoneOn;
    }

    public void enableDefaultRoute(boolean reset) {
        // "none" takes the non-tone branch, so it sets MODE_IN_COMMUNICATION just like the voice
        // route.
        applyAudioRoute("none", reset);
    }
}
