/*
 * Plays one local video file into a SurfaceView. load creates the MediaPlayer on first use, sets
 * the file as its source and makes the surface visible. It attaches the display now if the surface
 * already exists, or later from surfaceCreated, then prepares synchronously and seeks to 1 ms.
 * Reaching the end is reported to the PlaybackListener with completion set to true. release frees
 * the player and clears it, so the next load builds a new one. Exceptions in createPlayer and load
 * are swallowed, so a failed load leaves the player unprepared, and resume then catches the start
 * error.
 */
package com.pelvino.triton.mystatus;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LogUtils;
import com.pelvino.triton.apputils.ScreenUtils;

import java.io.File;

public class MyStatusVideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    private static String TAG = MyStatusVideoPlayer.class.getSimpleName();
    private MediaPlayer player      = null;
    private SurfaceView surface;
    /**
     * Stays null until setListener; onCompletion calls it without a check, so it must be set
     * before a video can play to the end.
     */
    private PlaybackListener listener = null;
    /**
     * Kept so the next load can remove the previous callback; only one callback is registered at a
     * time.
     */
    private SurfaceHolder.Callback holderCallback = null;

    public interface PlaybackListener{
         void onPlaybackFinished(boolean completion);
    }

    public MyStatusVideoPlayer(SurfaceView surface){
        this.surface = surface;
    }

    /**
     * Reuses an existing player; a new one gets this object as its completion and size-change
     * listener.
     */
    private void createPlayer(){

        try {

            if(player == null){

                player = new MediaPlayer();
                player.setOnCompletionListener(this);
                player.setOnVideoSizeChangedListener(this);
            }
        } catch (Exception ex){

        }
    }

    public boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }

    /**
     * A player that already holds a source must be reset first, because setDataSource needs the
     * idle state; otherwise it throws and the exception is swallowed.
     */
    public void load(String videoPath, final boolean autoStart){
        try {

            createPlayer();

            if (!TextUtils.isEmpty(videoPath)) {

                File videoPathFile = new File(videoPath);
                // A missing or unreadable file makes load return silently, leaving the surface and
                // player untouched.
                if (FileUtils2.isReadableFile(videoPathFile.getPath())) {

                    if(surface != null) {
                        player.setDataSource(videoPath);
                        // The surface is only created once the view is visible, so a GONE surface
                        // would never reach surfaceCreated.
                        if(surface.getVisibility() == View.GONE){
                            surface.setVisibility(View.VISIBLE);
                        }
                        // The display can only be attached once the surface exists, so it is set
                        // here if the surface already exists, otherwise from surfaceCreated.
                        if(holderCallback != null){
                            surface.getHolder().removeCallback(holderCallback);
                        }
                        holderCallback = new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                boolean isValidSurface = holder.getSurface().isValid();
                                LogUtils.log(TAG,"surfaceCreated isValidSurface:"+isValidSurface);
                                if(isValidSurface)
                                {
                                    if(player != null)
                                    {
                                        player.setDisplay(holder);
                                    }
                                }
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                LogUtils.log(TAG,"surfaceChanged");
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                LogUtils.log(TAG,"surfaceDestroyed");
                            }
                        };
                        surface.getHolder().addCallback(holderCallback);
                        // If the surface already exists, surfaceCreated will not fire again, so
                        // the display is attached directly.
                        if(surface.getHolder().getSurface().isValid()){
                            player.setDisplay(surface.getHolder());
                        }
                        // prepare blocks until the file is ready; seekTo(1) moves to 1 ms so a
                        // frame is at hand before playback starts.
                        player.prepare();
                        player.seekTo(1);
                        player.setOnPreparedListener(prepMedia -> onPrepared(autoStart, prepMedia));
                    }
                }
            }
        } catch (Exception ex){

        }
    }

    public void pause(){
        if(player != null && player.isPlaying()){
            player.pause();
        }
    }

    /**
     * Starts from a prepared or paused state.
     */
    public void resume(){
        if(player != null && !player.isPlaying()){
            try {
                player.start();
            } catch (IllegalStateException ex){
                // never prepared (missing or unreadable file): nothing to play
            }
        }
    }

    /**
     * Returns the player to idle so load can give it a new source.
     */
    public void reset()
    {
        if(player != null)
        {
            player.reset();
        }
    }

    private void onPrepared(boolean autoStart, MediaPlayer prepMedia){

        //check if need to resize surface
        resizeSurface();
        if(autoStart){
            resume();
        }
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. If the screen has more room
     * across than down relative to the video, the height fills and the width scales; otherwise the
     * width fills. For example, on a 1920x1080 screen a 720x1280 video gives 2.67 > 0.84, so the
     * width is 1080*0.5625 = 607 and the height is 1080. On a 1080x1920 screen a 1920x1080 video
     * gives 0.56 < 1.78, so the width is 1080 and the height is 607. It needs a player from load.
     */
    public void resizeSurface(){

        int containerHeight = ScreenUtils.getScreenInfo().height;
        int containerWidth = ScreenUtils.getScreenInfo().width;
        float MediaWidth = player.getVideoWidth();
        float MediaHeight = player.getVideoHeight();

        float newWidth = containerWidth;
        float newHeight = containerHeight;
        float aspectRatio = MediaWidth / MediaHeight;
        ViewGroup.LayoutParams videoViewLayoutParams = surface.getLayoutParams();
        // fit the video inside the screen keeping its aspect ratio
        if (newWidth / MediaWidth > newHeight / MediaHeight) {
            videoViewLayoutParams.width = (int) (newHeight * aspectRatio);
        } else {
            videoViewLayoutParams.width = containerWidth;
            containerHeight = (int) (newWidth / aspectRatio);
        }
        videoViewLayoutParams.height = containerHeight;
        surface.setLayoutParams(videoViewLayoutParams);
    }

    public void setListener(PlaybackListener listener){
        this.listener = listener;
    }

    /**
     * After release the field is null, so createPlayer builds a fresh player on the next load.
     */
    public void release(){

        if(player != null) {
            try {
                // stop is illegal in the idle state; the catch lets release go ahead anyway.
                player.stop();
            } catch (IllegalStateException ex){
                // idle (reset or never prepared): nothing to stop, release still frees it
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // true marks a natural end of the video.
        listener.onPlaybackFinished(true);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height){}
}
