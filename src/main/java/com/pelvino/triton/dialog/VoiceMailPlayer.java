/*
 * Plays a voicemail in an AlertDialog with a play/stop button, a seek bar and elapsed and total
 * time labels. prepare loads the source synchronously and sets the seek range; the play button
 * starts playback, preparing again from the stored source when no player exists. While playing, a
 * Handler runnable updates the elapsed time and seek bar every second. Starting playback turns the
 * speakerphone on through Moca and saves its earlier state, which stopPlayback and release
 * restore; stopPlayback also releases the player, so the next play prepares again.
 */
package com.pelvino.triton.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.VisualVoiceMailFragment;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.tritonsdk.Moca;

public class VoiceMailPlayer {
    private final View view;
    private final ProgressBar playProgress;
    private final SeekBar seekBar;
    private final TextView playDuration;
    private final TextView endDuration;
    private final Button playButton;

    private String currentSource;

    private AlertDialog dialog;

    private MediaPlayer player;

    /**
     * Bound to the looper of the thread that builds the player, where the progress updates run.
     */
    private final Handler handler = new Handler();
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(player == null) {
                return;
            }

            playDuration.setText(FileUtils2.formatDuration(player.getCurrentPosition()));
            // Seek progress is in whole seconds, matching the maximum set in prepare.
            seekBar.setProgress(player.getCurrentPosition() / 1000);

            // Removing before re-posting keeps at most one pending update.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };

    private boolean speakerphoneWasOn = false;
    /**
     * Set when the speakerphone state is saved, so it is restored only once per start.
     */
    private boolean speakerphoneSaved = false;

    public VoiceMailPlayer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.voice_mail_player_dialog, null);
        builder.setView(view);

        playProgress = view.findViewById(R.id.vmpdPbPlayProgress);
        seekBar = (SeekBar) view.findViewById(R.id.vmpdSbseekAudio);
        playDuration = (TextView) view.findViewById(R.id.vmpdTvPlayDuration);
        endDuration = (TextView) view.findViewById(R.id.vmpdTvEndDuration);

        playButton = (Button) view.findViewById(R.id.vmpdBtnPlay);

        dialog = builder.create();

        playButton.setOnClickListener((View v) -> {onPlayButtonClicked(v);});
        dialog.setOnDismissListener((DialogInterface di) -> {
            onDialogDismissed(di);
        });
    }

    private void onPlayButtonClicked(View v) {
        if (player != null && player.isPlaying())
            stopPlayback();
        else
            startPlayback();
    }

    private void onDialogDismissed(DialogInterface di) {
        if (player != null && player.isPlaying()) {
            stopPlayback();
        }
    }

    private void onBufferingUpdate(MediaPlayer mp, int progress) {

        // Hides the loading spinner once buffering reports 100 percent.
        if (progress == 100) {
            playProgress.setVisibility(View.GONE);
        }
    }

    private void onPrepared(boolean autoStart, MediaPlayer mp) {
        if (VisualVoiceMailFragment.isActive())
            VisualVoiceMailFragment.getInstance().hideProgress();
        playProgress.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (autoStart)
            playButton.performClick();
    }

    private void onCompletion(MediaPlayer mp) {
        stopPlayback();
    }

    private void startPlayback() {
        playButton.setBackgroundResource(R.drawable.video_player_stop);

        if (player != null) {
            if (!player.isPlaying()) {
                // Records the speakerphone state before forcing it on, so stopping can put it
                // back.
                speakerphoneWasOn = Moca.instance().isSpeakerphoneOn();
                speakerphoneSaved = true;
                if (!speakerphoneWasOn) {
                    Moca.instance().setSpeakerphoneOn(true);
                }
                player.start();
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 1000);
            }
        } else {
            // With no player, prepares the stored source with autoStart so playback begins once
            // preparation finishes.
            prepare(currentSource, true);
        }
    }

    private void restoreSpeakerphone() {
        if (speakerphoneSaved) {
            Moca.instance().setSpeakerphoneOn(speakerphoneWasOn);
            speakerphoneSaved = false;
        }
    }

    public void release() {
        handler.removeCallbacks(progressUpdater);

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (player != null) {
                player.stop();
            }

            // Restores the speakerphone only when the dialog exists, after stopping playback.
            restoreSpeakerphone();
        }
    }

    public View getView() {
        return view;
    }

    public void prepare(String source, boolean autoStart) {
        currentSource = source;
        try {
            // Assigned before preparing so the catch block can release a player that failed part
            // way.
            player = new MediaPlayer();
            player.setDataSource(source);
            player.prepare();
            player.setOnBufferingUpdateListener((MediaPlayer mp, int progress) -> { onBufferingUpdate(mp, progress); });
            player.setOnPreparedListener((MediaPlayer mp) -> { onPrepared(autoStart, mp); });
            player.setOnCompletionListener((MediaPlayer mp) -> { onCompletion(mp); });

            // Converts milliseconds to whole seconds; a 65400 ms message gives a seek maximum of
            // 65.
            int max = player.getDuration() / 1000;

            seekBar.setMax(max);
            endDuration.setText(FileUtils2.formatDuration(player.getDuration()));
        } catch(Exception ex) {
            // On failure the player is left null, so the next play click tries to prepare the
            // source again.
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    public void setSeekEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }

    public void stopPlayback() {
        if (player == null)
            return;
        // Resets the labels and button, stops progress updates, restores the speakerphone and
        // frees the player; currentSource is kept for the next play.
        player.stop();
        playDuration.setText("00:00");
        seekBar.setProgress(0);
        playButton.setBackgroundResource(android.R.drawable.ic_media_play);
        handler.removeCallbacks(progressUpdater);
        restoreSpeakerphone();
        player.release();
        player = null;
    }
}
