/*
 * Full-screen preview of one entry of AppController's file-transfer list, picked by the
 * ITEM_POSITION argument. onCreateView hides the action bar, reads the position and binds the
 * views, and loadCurrentItem shows the entry as a zoomable image, a GIF, an audio or document icon
 * with file details, or a video on a SurfaceView played by MyStatusVideoPlayer. Taps on the play
 * button or the video container toggle playback, while pausing the fragment or changing its
 * visibility hint pauses a running video and brings the play button back. A playback error reloads
 * the same file; currentItem reads the list afresh on every call.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusVideoPlayer;

import java.io.File;
import java.util.List;

public class ImagePreviewFragment extends BaseFragment implements MyStatusVideoPlayer.PlaybackListener, View.OnClickListener {

    /**
     * Set in onCreateView by each newly created view and never cleared here, so it can still point to a
     * fragment whose view has gone.
     */
    private static ImagePreviewFragment instance = null;

    private RelativeLayout rootLayout;
    private GifImageView gifImageView;
    private TouchImageView touchImageView;
    private SurfaceView videoSurface;
    private ImageView playButton;
    private TextView detailsText;

    /**
     * Rebuilt by every loadCurrentItem; null before the first load, after releasePlayer, or when
     * the position has no entry.
     */
    private MyStatusVideoPlayer player = null;

    /**
     * Index into AppController's file-transfer list, read again by currentItem whenever it is
     * needed.
     */
    private int itemPosition = 0;

    public static ImagePreviewFragment getInstance() { return instance; }

    public static void setInstance(ImagePreviewFragment instance) {
        ImagePreviewFragment.instance = instance;
    }

    public ImagePreviewFragment() {
        super();
        this.contentType = ChatHelper.ScreenType.ImagePreview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The action bar is hidden before inflating, and nothing in this class shows it again.
        MainActivity.getInstance().setActionBarVisible(false);
        View v = inflater.inflate(R.layout.image_view_preview_fragment, container, false);
        setInstance( this );

        // Get arguments, if any.
        final Bundle args = getArguments();
        // The position comes from "ITEM_POSITION" and is 0 when there are no arguments.
        // Bundle.getInt returns 0 when a bundle lacks the key.
        itemPosition = null != args ? args.getInt("ITEM_POSITION") : 0;

        bindViews(v);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // MyStatusHelper is marked inactive on every pause, whatever kind of file is shown.
        MyStatusHelper.setActive(false);

        // Only a visible video container brings back the play button; a video that was playing
        // while currentItem is null is paused but leaves the button as it was.
        if ( rootLayout != null && rootLayout.getVisibility() == View.VISIBLE ) {
            if ( player != null && player.isPlaying() ) {
                player.pause();

                if ( currentItem() == null ) { // do not display the PlayButton
                    return;
                }
            }
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isUserVisible)
    {
        super.setUserVisibleHint(isUserVisible);

        // A video on screen is paused whenever isVisible() holds, whatever isUserVisible says.
        if (this.isVisible())
        {
            // The container is visible only after loadCurrentItem took the video branch.
            if ( player != null && rootLayout.getVisibility() == View.VISIBLE ) { // currently showing a video file
                playButton.setVisibility(View.VISIBLE);
                player.pause();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Returns the file name, modification time and size on three lines, or null when FileUtils2
     * rejects the path; that null is then passed straight to detailsText.setText.
     */
    private String fileDetails(String sourcePath)
    {
        String details = null;

        if ( FileUtils2.isReadableFile(sourcePath) ) {

            File file = new File( sourcePath );

            details = file.getName() + "\n" +
                    AppUtils.formatDateTime( file.lastModified() ) + "\n" +
                    FileUtils2.formatSize( file.length() );
        }

        return details;
    }

    /**
     * Returns null for an empty list or a position past the end; e.g. position 3 with three
     * entries yields null.
     */
    public ChatHelper.StatusItem currentItem() {
        List<ChatHelper.StatusItem> itemList = AppController.getInstance().getFileTransfers();

        if ( itemList.size() == 0  || itemPosition >= itemList.size() )
            return null;

        return itemList.get( itemPosition );
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void releasePlayer() {
        if ( player != null ) {
            player.release();
            player = null;
        }
    }

    public void loadCurrentItem() {

        // The old player is released first, so only the new one is bound to the video surface.
        if ( player != null ) {
            player.release();
            player = null;
        }

        ChatHelper.StatusItem si = currentItem();

        if ( si == null )
            return;

        // A player is created for every file type, but only the video branch loads a file into it,
        // so togglePlayback finds a player even for an image.
        player = new MyStatusVideoPlayer(videoSurface);
        player.setListener( this );

        // Everything is hidden first, so each branch below makes only its own views visible.
        touchImageView.setVisibility(View.GONE);
        gifImageView.setVisibility(View.GONE);
        detailsText.setVisibility( View.GONE );
        rootLayout.setVisibility(View.GONE);

        switch (si.fileType) {
        case FtImage:
            // endsWith is case-sensitive, so "photo.GIF" goes to the touch image view and not the
            // GIF view.
            gifImageView.setVisibility(si.filePath.endsWith(".gif") ? View.VISIBLE : View.GONE);
            touchImageView.setVisibility(si.filePath.endsWith(".gif") ? View.GONE : View.VISIBLE);

            MyStatusHelper.loadMedia(si.id, si.filePath, touchImageView, gifImageView);
            break;

        case FtAudio:
            gifImageView.setVisibility(View.GONE);
            touchImageView.setImageResource(R.drawable.filepicker_audio_icon);
            touchImageView.setVisibility(View.VISIBLE);

            detailsText.setText( fileDetails(si.filePath) );
            detailsText.setVisibility(View.VISIBLE);
            break;

        case FtVideo:
            // Only this branch shows the container that onPause, setUserVisibleHint and onClick
            // check.
            rootLayout.setVisibility(View.VISIBLE);
            player.load(si.filePath, false);
            break;

        // Any other type shows a generic document icon with the same file details as audio.
        default:
            touchImageView.setVisibility(View.VISIBLE);
            gifImageView.setVisibility(View.GONE);
            touchImageView.setImageResource(R.drawable.ic_default_doc);

            detailsText.setText( fileDetails(si.filePath) );
            detailsText.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void onPlaybackFinished(boolean error) {
        if ( error ) {
            if ( playButton != null ) {
                playButton.setVisibility(View.VISIBLE);
            }

            if ( player != null ) {
                player.reset();

                ChatHelper.StatusItem si = currentItem();

                if ( si == null )
                    return;

                player.load( si.filePath, false );
            }
        }
    }

    private void bindViews(View view) {
        detailsText = view.findViewById(R.id.ipfTvDocDetails);

        touchImageView = view.findViewById(R.id.ipfIvTouchImageView);
        videoSurface = view.findViewById( R.id.ipfSvVideoStatus );
        gifImageView = view.findViewById(R.id.ipfGifIvImageStatus);
        rootLayout = view.findViewById(R.id.ipfRlVideoStatusContainer);

        view.findViewById( R.id.ipfRlRoot );

        playButton = view.findViewById( R.id.ipfIvPlayVideo );
        playButton.setOnClickListener( this );
        rootLayout.setOnClickListener( this );
        // The position is stored as the view's tag.
        view.setTag(itemPosition);

        // Loading runs inside onCreateView, so the item appears as soon as the view exists.
        loadCurrentItem();
    }

    /**
     * The parameter shadows the playButton field, and onClick passes that field. A stopped player
     * is resumed with the button hidden, a playing one is paused with the button shown, and a
     * missing player only shows the toast.
     */
    private void togglePlayback( ImageView playButton ) {
        if ( player != null ) {
            if (!player.isPlaying()) {
                playButton.setVisibility(View.GONE);
                player.resume();
            } else {
                playButton.setVisibility(View.VISIBLE);
                player.pause();
            }
        } else {
            ToastHelper.showToastWithDuration( LanguageManager.getLocalized("", "Unable to play"),
                    -1 );
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // A tap on the button or anywhere on the video container runs the same toggle.
        if ( id == R.id.ipfIvPlayVideo || id == R.id.ipfRlVideoStatusContainer ) {
            togglePlayback( playButton );
        }
    }
}
