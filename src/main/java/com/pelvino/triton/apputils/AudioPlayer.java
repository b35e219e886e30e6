/*
 * Plays one audio source at a time through a MediaPlayer and keeps a bound play button, seek bar
 * and time label in step with it, along with a progress notification whose id is the hash of the
 * bound file name. bind attaches the views and source, play builds a fresh player and starts it,
 * togglePlayback resumes or pauses, and stop releases the player; playback completion routes to
 * stop. While audio plays, the handler reposts progressUpdater, which refreshes the views and
 * notification and pauses if a call starts ringing. The speakerphone state seen before playback is
 * kept in speakerOn and put back on pause, stop or a failed start.
 */
package com.pelvino.triton.apputils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvino.triton.CallHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.tritonsdk.Moca;

public class AudioPlayer implements MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    /**
     * Passed to setDataSource by play; stop clears it to an empty string.
     */
    private String dataSource = "";
    private String notificationTag;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageView playButton;
    private boolean speakerOn = false;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * -1 means no file has been started. play and togglePlayback set it to the hash of
     * notificationTag, and only stop clears it, so it stays set while the file is paused.
     */
    private int currentTagHash = -1;

    private int getCurrentTagHash() {
        return currentTagHash;
    }

    /**
     * Looked up once, from MainActivity's current instance, when the player is constructed.
     */
    private final NotificationManagerCompat notificationManager =
            NotificationManagerCompat.from(MainActivity.getInstance());


     /**
      * The no-argument Handler binds to the looper of the thread that constructs the player, so
      * all progress updates and their view changes run on that thread.
      */
     private final Handler handler = new Handler();

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (AudioPlayer.this.player == null) {
                return;
            }
            // A ringing call pauses playback and ends the update loop; playback resumes only
            // through a later togglePlayback or play.
            if (CallStateListener.checkCallRinging(false)) {
                pause();
                handler.removeCallbacks(progressUpdater);
                return;
            }
            CallHelper.ensureSpeakerphone();

            AudioPlayer.this.timeText.setText(FileUtils2.formatDuration(player.getCurrentPosition()));
            // The seek bar works in whole seconds: a position of 83500 ms gives 83.
            int currentSecond = player.getCurrentPosition() / 1000;
            AudioPlayer.this.seekBar.setProgress(currentSecond);
            updateNotification(player.getDuration() / 1000, currentSecond);

            // Removing before reposting keeps at most one update pending, so schedules from play,
            // updateProgress and togglePlayback do not pile up into several loops.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(this, 500);
        }
    };

    /**
     * position is in milliseconds; the bar's maximum is reset from the player's duration in
     * seconds, or 0 once the player is released.
     */
    private void updateProgress(int position) {
        seekBar.setProgress(position/1000);
        int totSeconds = player != null ? player.getDuration()/1000 : 0;
        seekBar.setMax(totSeconds);
        // When paused or released, only the bar is redrawn and no update is scheduled.
        if (player == null || !player.isPlaying()) return;
        CallHelper.ensureSpeakerphone();

        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 1000);
    }

    private void resetTagHash() {
        currentTagHash = -1;
    }

     public void bind(ImageView playButton, SeekBar seekBar, TextView timeText, String dataSrc, String filename) {
         this.playButton = playButton;
         this.seekBar = seekBar;
         this.timeText = timeText;
         dataSource = dataSrc;
         notificationTag = filename;

         // When views are bound again for the file that is already loaded, the live position,
         // length and play state are copied into them.
         int tagHash = getCurrentTagHash();
         if (tagHash != -1 && tagHash == this.notificationTag.hashCode()) {
             if (player != null) {
                 int currentPosition = player.getCurrentPosition();
                 this.timeText.setText(FileUtils2.formatDuration(currentPosition));
                 this.seekBar.setMax(player.getDuration()/1000);
                 this.seekBar.setProgress(currentPosition/1000);
                 this.playButton.setImageResource(player.isPlaying() ?
                         android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
             }
         }

         // A new builder is made on each bind, with a channel id built from the file name.
         notificationBuilder = new NotificationCompat.Builder(MainActivity.getInstance(), "channel" + notificationTag);
         // set event listeners
        setupSeekBar();
     }

    public AudioPlayer() {
        player = new MediaPlayer();
    }

    public boolean isPlaying() {
         return (player != null && player.isPlaying());
     }

    /**
     * dataSrc is only checked for emptiness. The result compares tag's hash with the last started
     * file, so it is also true while that file is paused.
     */
    public boolean isPlayingTag(String dataSrc, String tag) {
        if (TextUtils.isEmpty(dataSrc) || TextUtils.isEmpty(tag)) return false;

        int tagHash = getCurrentTagHash();

        return tagHash != -1 && tagHash == tag.hashCode();
    }

    /**
     * The stored tag hash is kept, so bind and isPlayingTag still recognise this file after a
     * pause.
     */
    public void pause() {
        if (player == null) return;

        playButton.setImageResource(android.R.drawable.ic_media_play);
        notificationManager.cancel(notificationTag.hashCode());
        handler.removeCallbacks(progressUpdater);
        player.pause();
        restoreSpeaker();


    }

    private void restoreSpeaker()
    {
        CallHelper.setSpeakerphone(speakerOn);
    }

    public void play() {
        // speakerOn is captured only when nothing is playing, so restarting during playback keeps
        // the state from before the first start rather than the one ensureSpeakerphone forced.
        if (player == null || !player.isPlaying()) {
            speakerOn = Moca.instance().isSpeakerphoneOn();
        }
        if (player != null) {
            // The previous player is always released and replaced, so play restarts from the
            // beginning even for the same source.
            player.release();
        }

        try {
            player = new MediaPlayer();

            player.setDataSource(dataSource);

            CallHelper.ensureSpeakerphone();

            // Returning false leaves the error unhandled, which per MediaPlayer's contract leads
            // to the completion listener being called.
            player.setOnErrorListener((mp, what, extra) -> false);
            // prepare is synchronous and blocks until the source is ready; an unreadable source
            // throws into the catch below.
            player.prepare();
            player.start();
            player.setOnCompletionListener(this);

            // update ui
            setTagHash(notificationTag);
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            // Duration is shown in whole seconds: 125400 ms gives 125.
            int duration = player.getDuration()/1000;

            seekBar.setMax(duration);
            showNotification(duration, player.getCurrentPosition());
            handler.postDelayed(progressUpdater, 1000);
        } catch (Exception ignore) {
            // On any failure the new player is left unstarted and the views keep their old state;
            // only the speaker setting is put back.
            restoreSpeaker();
        }


    }

    private void setTagHash(String tag) {
        currentTagHash = tag.hashCode();
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar sb) {

            }
            public void onStopTrackingTouch(SeekBar sb) {

            }
            // fromU filters out the updater's own setProgress calls, so only user drags seek.
            // Dragging to 83 seeks to 83000 ms.
            public void onProgressChanged(SeekBar sb,int progress,boolean fromU) {
                if (AudioPlayer.this.player != null && fromU) {
                    player.seekTo(progress*1000);
                }
            }
        });
    }

    private void showNotification(int totDuration, int currentPos) {
         // Nothing is shown before the first bind creates a builder.
         if (notificationBuilder != null) {
             String playerTag = "Audio";

             notificationBuilder.setContentTitle(playerTag);
             notificationBuilder.setContentText(FileUtils2.formatDuration(player.getCurrentPosition()));
             notificationBuilder.setSound(null);
             notificationBuilder.setSmallIcon(R.drawable.app_icon_transparent);
             notificationBuilder.setAutoCancel(true);
             notificationBuilder.setShowWhen(false);
             notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

             notificationBuilder.setProgress(totDuration, currentPos, false);

             // The id is the hash of notificationTag, the same id pause and stop cancel, so each
             // file has one notification that each update replaces.
             notificationManager.notify(notificationTag.hashCode(), notificationBuilder.build());
         }
    }

    /**
     * Same content as showNotification but without the builder check; progressUpdater calls it
     * every 500 ms.
     */
    private void updateNotification(int totDuration, int currentPos) {
        String playerTag = "Audio";

        notificationBuilder.setContentTitle(playerTag);
        notificationBuilder.setContentText(FileUtils2.formatDuration(player.getCurrentPosition()));
        notificationBuilder.setSound(null);
        notificationBuilder.setSmallIcon(R.drawable.app_icon_transparent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationBuilder.setProgress(totDuration, currentPos, false);

        notificationManager.notify(notificationTag.hashCode(), notificationBuilder.build());
    }

     
     // called on media completion
     @Override
     public void onCompletion(MediaPlayer player) {
        stop();
     }

    public void refreshProgress() {
         if (player == null) return;

         int currentPos = player.getCurrentPosition();
         // The position is read now and applied to the views 10 ms later on the handler's thread.
         handler.postDelayed(() -> updateProgress(currentPos), 10);
    }

     /**
      * Does nothing while a call rings or is active. A paused player resumes from its position. A
      * playing one is paused.
      */
     public void togglePlayback() {
        if (CallStateListener.checkCallRinging(true) || CallStateListener.checkCallActive(true)) {
            return;
        }

        if (player == null) return;
        // Set before the branch; the pause path below switches it back to the play icon.
        playButton.setImageResource(android.R.drawable.ic_media_pause);

        if (!player.isPlaying()) {

            // Posted before start, so the notification first shows the position playback resumes
            // from.
            showNotification(player.getDuration()/1000, player.getCurrentPosition());
            speakerOn = Moca.instance().isSpeakerphoneOn();
            CallHelper.ensureSpeakerphone();
            player.start();
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);
            setTagHash(notificationTag);
            player.setOnCompletionListener(this);
        } else {
            pause();
        }
     }

     public void stop() {
        if (player == null) return;
        dataSource = "";
        // After stop the label shows the full length. getDuration is read here and just below
        // because the player is released right after.
        timeText.setText(FileUtils2.formatDuration(player.getDuration()));
        notificationManager.cancel(this.notificationTag.hashCode());
        this.seekBar.setMax(player.getDuration()/1000);
        // A released player cannot be used again; player is nulled at the end so later calls
        // return early, and the next play creates a new one.
        player.release();
        this.seekBar.setProgress(0);
        playButton.setImageResource(android.R.drawable.ic_media_play);


         restoreSpeaker();
        resetTagHash();
        handler.removeCallbacks(progressUpdater);
        player = null;
     }
}
