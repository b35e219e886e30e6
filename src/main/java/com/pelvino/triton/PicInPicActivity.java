/*
 * Plays the video named by the "path" intent extra in a VideoView and shrinks the activity into
 * picture-in-picture where the platform supports it. A static reference to the live instance and a
 * started flag, kept in step with the lifecycle, let other code call isStarted and closeIfInPip.
 * On the video, a touch-up toggles the media controls and a second touch-down within 200 ms
 * toggles playback. The back and resize buttons only enter picture-in-picture. The close button,
 * leaving the app, or a playback error finish the activity. While in picture-in-picture, the
 * header and controls are hidden and return when it ends.
 */
package com.pelvino.triton;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.Moca;

public class PicInPicActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at the destroyed activity.
     * This keeps an older instance being destroyed from clearing a newer one.
     */
    private static PicInPicActivity instance = null;

    private RelativeLayout headerLayout;
    private VideoView videoView;
    private ImageView playButton;

    private MediaController mediaController;

    /**
     * True only between onStart and onStop. isStarted reads it through the static instance.
     */
    private boolean started = false;

    /**
     * Wall-clock milliseconds of the last touch-down and touch-up, used for double-tap detection.
     */
    private long lastDownTime;
    private long lastUpTime;
    /**
     * Updated only by onPictureInPictureModeChanged. It starts false until the system reports the
     * mode.
     */
    private boolean inPipMode;

    private void closeActivity()
    {
        finish();
    }

    private static void setInstance(PicInPicActivity act)
    {
        PicInPicActivity.instance = act;
    }

    public static PicInPicActivity getInstance()
    {
        return PicInPicActivity.instance;
    }

    public static boolean isStarted()
    {
        PicInPicActivity instance = PicInPicActivity.getInstance();
        return instance != null && instance.started;
    }

    private void onPlayClicked(View v)
    {
        togglePlayback();
    }

    private boolean onVideoTouch(View v, MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A down within 200 ms of the previous up counts as a double tap. For example, an
                // up at 1000 and a down at 1150 give sinceLastUp = 150, which toggles playback. lastUpTime
                // starts at 0, so the first tap never toggles.
                lastDownTime = System.currentTimeMillis();
                long sinceLastUp = lastDownTime - lastUpTime;

                // A quick second tap toggles playback
                if (sinceLastUp <= 200)
                {
                    togglePlayback();
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                lastUpTime = System.currentTimeMillis();
                // Every touch-up toggles the controls, so a double tap toggles the controls twice
                // and playback once.
                toggleControls();
                break;
            }
        }

        return true;
    }

    private boolean onPlayError(MediaPlayer mp, int what, int extra)
    {
        ToastHelper.showToastWithDuration("Unable to play", -1);
        closeActivity();

        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    private void enterPipMode()
    {
        // PictureInPictureParams requires API 26, so on older devices playback continues full
        // screen.
        if (isPipSupported())
        {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAspectRatio(getAspectRatio()).build();

            enterPictureInPictureMode(builder.build());
        }
    }

    private void togglePlayback()
    {
        if (videoView == null)
        {
            return;
        }

        // The play button is visible only while paused. Starting playback hides it again.
        boolean isPlaying = videoView.isPlaying();

        if (isPlaying)
        {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.video_player_play);
        }
        else
        {
            videoView.start();
            playButton.setImageResource(R.drawable.video_player_pause);
            playButton.setVisibility(View.GONE);
        }
    }

    private void playVideo(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return;
        }

        // Called before playback starts, so on API 26+ the activity opens directly in
        // picture-in-picture.
        enterPipMode();

        if (videoView == null)
        {
            return;
        }

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(path));
        videoView.requestFocus();
        videoView.start();
        videoView.setOnErrorListener((mp, what, extra) -> onPlayError(mp, what, extra));
    }

    private void togglePip()
    {
        // Only enters picture-in-picture. Leaving it is left to the system, so repeated calls
        // while in it do nothing.
        if (!inPipMode)
        {
            enterPipMode();
        }
    }

    private void setControlsHidden(boolean hidden)
    {
        if (mediaController != null)
        {
            // INVISIBLE rather than GONE keeps the controller's layout space.
            mediaController.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void toggleControls()
    {
        if (mediaController == null)
        {
            return;
        }

        boolean isShowing = mediaController.isShowing();

        if (isShowing)
        {
            mediaController.hide();
        }
        else
        {
            mediaController.show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration config)
    {
        super.onPictureInPictureModeChanged(inPip, config);
        // The flag is stored before the views change, so togglePip and closeIfInPip see the new
        // mode.
        inPipMode = inPip;

        headerLayout.setVisibility(inPipMode ? View.GONE : View.VISIBLE);
        setControlsHidden(inPipMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_in_pic_activity);
        Moca.instance().updateContext(this);

        ToastHelper.init(this);
        // Registered before the null-intent check, so even an activity that closes at once is
        // visible through getInstance until onDestroy.
        PicInPicActivity.setInstance(this);

        RelativeLayout rootLayout = findViewById(R.id.pipRlRoot);
        rootLayout.setBackgroundColor(Color.BLACK);

        headerLayout = findViewById(R.id.pipRlHeader);
        videoView = findViewById(R.id.pipVvVideo);
        playButton = findViewById(R.id.pipIvPlay);

        ImageView closeButton = findViewById(R.id.pipIvClose);
        ImageView resizeButton = findViewById(R.id.pipIvResize);

        closeButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);

        resizeButton.setColorFilter(Color.WHITE);
        closeButton.setColorFilter(Color.WHITE);

        Intent intent = getIntent();

        if(intent == null)
        {
            closeActivity();
            return;
        }

        String videoPath = intent.getStringExtra("path");
        // A null or empty path makes playVideo return before picture-in-picture and playback,
        // leaving the black root layout.
        playVideo(videoPath);
        playButton.setOnClickListener(v -> onPlayClicked(v));
        // The touch listener returns true and consumes every event, so VideoView's own touch
        // handling does not run.
        videoView.setOnTouchListener((v, event) -> onVideoTouch(v, event));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop()
    {
        // Cleared before super.onStop so isStarted is false as soon as stopping begins.
        started = false;
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if (PicInPicActivity.instance == this)
        {
            PicInPicActivity.setInstance(null);
        }
        super.onDestroy();
    }

    /**
     * Leaving through Home or Recents finishes the activity rather than shrinking it into
     * picture-in-picture.
     */
    @Override
    public void onUserLeaveHint()
    {
        // Called when the user is leaving the activity.

        closeActivity();
    }

    public void closeIfInPip()
    {
        // isInPictureInPictureMode needs API 24. Both the system state and the stored flag must
        // agree before the activity closes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if(isInPictureInPictureMode() && inPipMode)
            {
                closeActivity();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling is never called, so back never finishes the activity. It only
        // enters picture-in-picture, and does nothing when already in it.
        togglePip();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if(id == R.id.pipIvClose)
        {
            closeActivity();
        }
        else if(id == R.id.pipIvResize)
        {
            togglePip();
        }
    }

    public boolean isPipSupported()
    {
        //Build.VERSION_CODES.O is API level 26
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public Rational getAspectRatio()
    {
        // A fixed 16:9 window is requested whatever the video's real dimensions are.
        return new Rational(16,9);
    }
}
