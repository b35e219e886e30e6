/*
 * Plays media from a uri into a TextureView surface through one MediaPlayer. attachTo inflates the
 * controls into a host layout and must run before any method that touches them. setSource and
 * playUri store the uri and post togglePlayback or restartPlayback to the handler, and both end in
 * startPlayback. startPlayback either continues from resumePosition when paused is set, or
 * prepares afresh and applies the static pendingSeek. The fields paused, state, pendingRestore,
 * seekPending, resumePosition and configPosition carry position and intent across pauses, surface
 * loss and configuration changes. progressUpdater reposts itself while playing to refresh the time
 * label and seek bar, and changes of play state are reported to the PlayStateListener.
 */
package com.pelvino.triton.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.CallHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;

import java.io.File;

public class VideoPlayer implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener
{
    public interface PlayStateListener
    {
        void onPlayStateChanged(PlayState state);
    }

    private PlayStateListener listener = null;
    private Context context = null;
    private ImageView playButton = null, audioIcon = null;
    private LinearLayout seekBarHolder = null;
    private TextView currentTimeView = null;
    private TextView totalDurationView = null;
    private SeekBar seekBar = null, volumeBar = null;
    private TextureView textureView = null;
    private Surface surface = null;
    private ImageView fullScreenButton = null, emptyView = null;
    /**
     * Size used by applyAspectFit. It comes from the player, or from the display size while
     * fitToScreen is off.
     */
    private int videoWidth, videoHeight;
    private boolean fitToScreen = true;
    /**
     * Set by pauseForSurfaceLoss when playback was running or paused, so onSurfaceTextureAvailable
     * restarts it. resetUi clears it.
     */
    private boolean pendingRestore = false;
    private MediaPlayer mediaPlayer = null;
    private AlertDialog.Builder dialogBuilder = null;
    private Uri uri = null;
    private boolean seekPending = false;
    /**
     * True while playback is held at resumePosition. It sends startPlayback down the continue path
     * instead of a fresh prepare.
     */
    private boolean paused;
    private boolean audioMode;
    /**
     * Milliseconds saved on pause or surface loss, and set to 0 on completion.
     */
    private int resumePosition = -1;
    /**
     * Milliseconds saved by onConfigChanged; -1 means none saved, and resume does nothing.
     */
    private int configPosition = -1;
    private boolean speakerOn = false;
    /**
     * Bound to the looper of the thread that builds the player. All posted starts and progress
     * ticks run there.
     */
    private Handler handler = new Handler();

    public enum PlayState
    {
        None, Play, Pause, Stop, Finish
    };

    /**
     * Play state captured by saveAndPause and read by startPlayback's paused path. None means
     * nothing was saved.
     */
    private PlayState state = PlayState.None;

    public VideoPlayer(PlayStateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Throws a RuntimeException that wraps any failure; togglePlayback and restartPlayback catch
     * it and show the error dialog.
     */
    private void startPlayback()
    {
        // Records the speakerphone setting before playback first forces it on. applySpeakerState
        // restores it on stop and completion.
        if (!paused)
            speakerOn = Moca.instance().isSpeakerphoneOn();
        CallHelper.ensureSpeakerphone();

        try
        {
            if (paused)
            {
                seekBar.setEnabled(true);
                // A saved state means the player was torn down after saveAndPause, so it is
                // prepared again before seeking.
                if (state != PlayState.None)
                    prepare();

                currentTimeView.setText("" + FileUtils2.formatDuration(resumePosition));
                // The seek bar counts whole seconds. A resumePosition of 30,500 ms shows progress
                // 30, while seekTo still gets the exact milliseconds.
                seekBar.setProgress(resumePosition / 1000);
                mediaPlayer.seekTo(resumePosition);

                // A state saved as Pause only repositions the player, reports Pause and clears
                // state. paused stays true, so the next start continues from the same place.
                if (state != PlayState.Pause)
                {

                    mediaPlayer.start();
                    handler.postDelayed(progressUpdater, 1000L);
                    paused = false;


                }
                else
                {
                    listener.onPlayStateChanged(PlayState.Pause);
                    state = PlayState.None;

                }
            }
            else
            {
                // A pending seek reuses the already prepared player. Otherwise it is prepared now
                // and the static pendingSeek is applied once and reset to -1.
                if (seekPending)
                {
                    mediaPlayer.seekTo(resumePosition);
                    seekPending = false;
                }
                else
                {
                    prepare();
                    if (pendingSeek != -1)
                    {
                        seekBar.setProgress(pendingSeek / 1000);
                        mediaPlayer.seekTo(pendingSeek);
                        pendingSeek = -1;
                    }
                    handler.postDelayed(progressUpdater, 1000L);
                }

                mediaPlayer.start();
                seekBar.setEnabled(true);
            }
        }
        catch(Exception err)
        {
            throw new RuntimeException(err);
        }
    }

    private void resetState()
    {
        state = PlayState.None;
    }

    /**
     * Also clears pendingRestore, so a surface that comes back later does not restart playback.
     */
    private void resetUi()
    {
        pendingRestore = false;
        seekBar.setProgress(0);
        currentTimeView.setText("0:00");
        totalDurationView.setText("0:00");
    }

    /**
     * Puts speakerphone back to the value recorded at the start of fresh playback.
     */
    private void applySpeakerState()
    {
        CallHelper.setSpeakerphone(speakerOn);
    }

    /**
     * Shows the file's embedded picture in emptyView. With no picture the current image stays. A
     * failure shows the tinted audio icon instead, and the retriever is released in every case.
     */
    private void loadCoverArt(String path)
    {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try
        {
            mmr.setDataSource(path);
            byte[] data = mmr.getEmbeddedPicture();

            if (data == null)
                return;

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            emptyView.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            emptyView.setImageResource(R.drawable.filepicker_audio_icon);
            emptyView.setColorFilter(MainActivity.getHighlightColor());
        }
        finally
        {
            try
            {
                mmr.release();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Static, so a seek set from anywhere applies to the next fresh start of whichever player runs
     * it. The value is in milliseconds.
     */
    private static int pendingSeek = -1;

    public static void setPendingSeek(int seek)
    {
        pendingSeek = seek;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Returning without reposting ends the loop, so startPlayback and resume must post it
            // again.
            if (!isPlaying())
            {
                //if not playing, no need to update progressbar
                return;
            }

            // Speakerphone is forced on again on every tick while playing.
            CallHelper.ensureSpeakerphone();

            currentTimeView.setText("" + FileUtils2.formatDuration(mediaPlayer.getCurrentPosition()));
            seekBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);

            // Ticks every 100 ms after the first post; a 1 s delay comes from startPlayback.
            handler.postDelayed(this, 100);
        }
    };

    private void showPlayError(String path)
    {
        textureView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        currentTimeView.setText("0:00");
        totalDurationView.setText("0:00");
        // The builder is made once and reused, so its theme follows the dark setting in force at
        // the first error.
        if (dialogBuilder == null)
        {
            dialogBuilder = new AlertDialog.Builder(context,
                    ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }

        String title = LanguageManager.getLocalized("D150", "Failed");
        String message = "Unable to play - " + new File(path).getName();
        message = LanguageManager.getLocalized("W259", message);
        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onErrorDialogClosed(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Failures are swallowed and leave the size and duration fields unchanged.
     * MediaPlayer.setDataSource needs an idle player, whether new or reset.
     */
    private void prepare()
    {
        try
        {
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            // Duration in ms becomes a max in seconds. 95,400 ms gives a max of 95.
            seekBar.setMax(mediaPlayer.getDuration()/1000);
            totalDurationView.setText("" + FileUtils2.formatDuration(mediaPlayer.getDuration()));
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
            applyAspectFit();
        }
        catch(Exception e)
        {

        }
    }


    /**
     * While fitting, the display's pixel size stands in for the video size, so applyAspectFit
     * fills the screen's aspect. The next call restores the video's own size.
     */
    private void toggleFullScreen(View view)
    {

        if (fitToScreen)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            videoWidth = metrics.widthPixels;
            videoHeight = metrics.heightPixels;
        }
        else
        {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
        }

        fitToScreen = !fitToScreen;
        applyAspectFit();
    }

    private void onPlayClick(String path, View view)
    {
        try
        {
            if (playButton.getVisibility() == View.VISIBLE)
                playButton.setVisibility(View.GONE);

            // Shows a toast instead of playing when the path is not readable; -1 is passed as the
            // toast duration.
            if (FileUtils2.isReadableFile(path))
            {
                setSource(path);
            }
            else
            {
                String message = "Sorry, this media file doesn't exist on your internal storage.";
                message = LanguageManager.getLocalized("W147", message);
                ToastHelper.showToastWithDuration(message, -1);
            }
        }
        catch(Exception e)
        {

        }
    }

    private void togglePlayback(String path)
    {
        //toggle play/pause
        try {
            // A null uri throws here and ends in the error dialog; an empty one does nothing.
            if (!uri.toString().isEmpty()) {
                if (isPlaying())
                    pausePlayback();
                else
                {
                    // Play is reported before startPlayback, so listeners hear it even if the
                    // start then fails.
                    listener.onPlayStateChanged(PlayState.Play);
                    startPlayback();
                }
            }
        }
        catch(Exception e){
            showPlayError(path);
        }
    }

    private void restartPlayback(String path)
    {
        //stop(or pause), then play again video from current uri
        try {
            if (!uri.toString().isEmpty()) {
                // Only a playing or paused player is stopped; any other is just reset. Clearing
                // paused sends startPlayback down the fresh-start path.
                if (mediaPlayer.isPlaying() || paused) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    applySpeakerState();
                    resetState();
                    paused = false;
                }
                else
                    mediaPlayer.reset();

                startPlayback();
                // Play is reported only after startPlayback returns without throwing.
                listener.onPlayStateChanged(PlayState.Play);
            }
        }
        catch(Exception e){
            showPlayError(path);
        }
    }

    /**
     * Makes later dialogs from the shared builder cancelable.
     */
    private void onErrorDialogClosed(DialogInterface dialog, int which)
    {
        dialogBuilder.setCancelable(true);
    }

    public void setSource(String path)
    {
        if (audioMode)
            loadCoverArt(path);

        uri = Uri.parse(path);
        // The 1 ms post runs the toggle on the handler after this call returns, not inside it.
        handler.postDelayed(() -> {
            togglePlayback(path);
        }, 1l);
    }

    /**
     * Continues after onConfigChanged paused the player. paused is forced true and configPosition
     * is cleared, so a second call returns at once.
     */
    public void resume()
    {
        if (configPosition == -1)
            return;

        try
        {
            paused = true;

            if (seekPending)
            {
                mediaPlayer.seekTo(configPosition);
                seekPending = false;
            }

            configPosition = -1;

            CallHelper.ensureSpeakerphone();
            mediaPlayer.start();
            handler.postDelayed(progressUpdater, 100);

            listener.onPlayStateChanged(PlayState.Play);
            seekBar.setEnabled(true);
        }
        catch(Exception err)
        {

        }
    }

    /**
     * Restarts from the new uri after a 100 ms delay, stopping whatever was playing or paused
     * first.
     */
    public void playUri(String uri)
    {
        this.uri = Uri.parse(uri);
        handler.postDelayed(() -> {
            restartPlayback(uri);
        }, 100l);
    }

    public void saveAndPause()
    {
        // Records Play if the player is running, Pause if it is held paused, and None otherwise,
        // before pausing.
        state = mediaPlayer != null && mediaPlayer.isPlaying() ? PlayState.Play : paused ? PlayState.Pause:PlayState.None;
        pausePlayback();
    }

    /**
     * true shows the button with the play icon. false hides it and sets the pause icon.
     */
    public void updatePlayIcon(boolean pause)
    {
        if (pause)
        {
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(com.pelvino.triton.R.drawable.video_player_play);
        }
        else
        {
            playButton.setVisibility(View.GONE);
            playButton.setImageResource(com.pelvino.triton.R.drawable.video_player_pause);
        }
    }

    // a value of 1 toggles the current visibility
    public void setControlsVisibility(int visibility)
    {
        // View.VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so 1 is free to mean toggle.
        if (visibility == 1)
            seekBarHolder.setVisibility(seekBarHolder.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        else
            seekBarHolder.setVisibility(visibility);
    }

    public void setVolumeProgress(int progress)
    {
        volumeBar.setProgress(progress);
    }

    // a value of 1 toggles the current visibility
    public void setVolumeVisibility(int visibility)
    {
        if (visibility == 1)
            volumeBar.setVisibility(volumeBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        else
            volumeBar.setVisibility(visibility);
    }

    /**
     * Nothing happens with no player. Otherwise playback stops, the UI and speaker are reset, and
     * the same uri is prepared again at 0 so it is ready to play.
     */
    public void stopPlayback()
    {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            paused = false;

            if (listener != null)
                listener.onPlayStateChanged(PlayState.Stop);
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            currentTimeView.setText("0:00");
            applySpeakerState();
            resetState();

            prepare();
            mediaPlayer.seekTo(0);
        }
    }

    // Called when the owner is destroyed; a later attachTo creates a new player.
    public void release()
    {
        // Clears every pending start and progress tick, so none runs against the released player.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Fits the video's aspect inside the view and centres it. A 1920x1080 video (ratio 0.5625) in
     * a 1080x1920 view gives 1080x607, offset (0, 656), and scale factors of 1 and 607/1920.
     */
    public void applyAspectFit()
    {
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;

        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // setScale replaces whatever getTransform returned. The scale is relative to the view
        // because TextureView stretches content to fill its bounds.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }

    public void onVideoSizeChanged()
    {
        if (mediaPlayer != null)
        {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
            applyAspectFit();
        }
    }

    /**
     * Milliseconds; the player must exist.
     */
    public int getPosition()
    {
        return mediaPlayer.getCurrentPosition();
    }

    public int getControlsHeight()
    {
        return seekBarHolder.getHeight();
    }

    /**
     * Replaces any earlier player with a new one and rebinds every control. path is captured for
     * the play button's click.
     */
    public void attachTo(Context context, LinearLayout mainView, String path)
    {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.videoplayer_child, null);

        //find controls in child
        seekBarHolder = child.findViewById(R.id.vcLlSeekBarHolder);
        currentTimeView = child.findViewById(R.id.vpChildTvCurrentDuration);
        totalDurationView = child.findViewById(R.id.vpChildTvTotalDuration);
        textureView = child.findViewById(R.id.vpChildSurfaceView);
        fullScreenButton = child.findViewById(R.id.vpChildIvFullScreen);
        emptyView = child.findViewById(R.id.vpChildIvEmptyView);
        playButton = child.findViewById(R.id.vcRlIvPlay);
        audioIcon = child.findViewById(R.id.vcRlIvAudio);
        audioIcon.setVisibility(View.GONE);

        textureView.setSurfaceTextureListener(this);

        // A player from an earlier attach is replaced, so it is released first.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        seekBar = child.findViewById(R.id.vpChildSbVideo);
        volumeBar = child.findViewById(R.id.vcRlSbVolumeControl);

        // Only the player created here gets the completion listener; one created inside prepare
        // after release has none.
        mediaPlayer.setOnCompletionListener(this);

        //set colors
        currentTimeView.setTextColor(MainActivity.getSecondaryColor());
        totalDurationView.setTextColor(MainActivity.getSecondaryColor());

        //attach controls to main view
        mainView.addView(child);
        playButton.setVisibility(View.GONE);
        resetUi();

        AppUtils.setAvatarBackground(playButton, true);

        seekBar.setOnSeekBarChangeListener(this);
        fullScreenButton.setOnClickListener(view -> toggleFullScreen(view));
        playButton.setOnClickListener(view -> onPlayClick(path, view));
    }

    public void setVolume(int max, int progress)
    {
        // Setting max first stops the progress from being clamped to the old max.
        volumeBar.setMax(max);
        volumeBar.setProgress(progress);
    }

    /**
     * Audio mode shows emptyView, where loadCoverArt puts the cover, in place of the video
     * surface. attachTo must run first.
     */
    public void setAudioMode(boolean isAudioMode)
    {
        this.audioMode = isAudioMode;

        if (audioMode) {
            emptyView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
            audioIcon.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            audioIcon.setVisibility(View.GONE);
        }
    }

    public boolean isPlaying()
    {
        if (mediaPlayer != null)
            return mediaPlayer.isPlaying();

        return false;
    }

    /**
     * Leaves the player reset to idle with position 0, so the next start prepares again. It also
     * stops the progress loop and restores the speaker setting.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        listener.onPlayStateChanged(PlayState.Finish);
        resumePosition = 0;
        paused = false;
        state = PlayState.None;
        mediaPlayer.stop();
        resetState();
        mediaPlayer.reset();

        applySpeakerState();
        seekBar.setEnabled(false);
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The updater's own setProgress calls pass false, so they cause no
        // seek feedback loop.
        if (mediaPlayer != null && fromUser)
            mediaPlayer.seekTo(progress * 1000);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new texture gets a fresh Surface, and the old one is released first.
        if (surface != null)
            surface.release();
        surface = new Surface(surfaceTexture);

        try
        {
            // Only a player paused by surface loss is reset, prepared when no saved state makes
            // startPlayback do it, and handed to startPlayback, which continues from resumePosition.
            if (pendingRestore)
            {
                mediaPlayer.reset();
                if (state == PlayState.None)
                    prepare();
                startPlayback();
            }
        }
        catch(Exception e)
        {
            //can't prepare MediaPlayer
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        pauseForSurfaceLoss();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * Playing: pauses, saves the position and reports Finish. Paused: keeps the saved position.
     * Otherwise: resets the UI and skips the restore flag.
     */
    public void pauseForSurfaceLoss()
    {
        //pause when surface texture get lost
        if (isPlaying())
        {
            mediaPlayer.pause();
            resumePosition = mediaPlayer.getCurrentPosition();
            paused = true;
            listener.onPlayStateChanged(PlayState.Finish);
        }
        else if (!paused)
        {
            resetUi();
            return;
        }

        // Reached only when something is playing or paused, and read by onSurfaceTextureAvailable.
        pendingRestore = true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public void onConfigChanged(Configuration newConfig)
    {
        //pause playback when changing configuration
        try {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                // Only a running player is paused; resume uses the saved position.
                configPosition = mediaPlayer.getCurrentPosition();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Returns paused, which is also true if playback was paused earlier. With no player the
     * exception is caught and the flag returns unchanged.
     */
    public boolean pausePlayback()
    {
        //pause if playing
        try {
            if (mediaPlayer.isPlaying()) {
                // Pause is reported before the player actually pauses.
                listener.onPlayStateChanged(PlayState.Pause);
                mediaPlayer.pause();
                resumePosition = mediaPlayer.getCurrentPosition();
                paused = true;
            }
        }
        catch(Exception e)
        {

        }

        return paused;
    }
}
