/*
 * Sends an image to Bob, opens it from the gallery grid in the media viewer, checks that the
 * viewer's Share names the sent file, and goes back. It then opens a video file directly in the
 * viewer and follows its MediaPlayer through a background cycle and through leaving the viewer.
 * player() reaches the viewer's private player by reflection, and tap() delivers a down and up
 * pair to the grid.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A tap on an image in the gallery opens it in the media viewer, whose Share hands the file
 * to the share sheet; Back returns to the gallery. A video's player is released when the viewer
 * builds a new one and when the viewer is left.
 */
public class MediaViewerTest extends MediaTestBase {

    @Test
    public void galleryImageOpensInTheViewerAndIsShared() throws Exception {
        signIn();
        openChat(BOB);
        String path = sendImage(BOB, "lighthouse.png").attachment.path;
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        waitFor("the gallery", () -> main.findViewById(R.id.gfRvGallery) != null);
        RecyclerView grid = main.findViewById(R.id.gfRvGallery);
        // The wait needs both items because position 1 is the cell tapped below.
        waitFor("the image in the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);

        // The grid is measured and laid out by hand at 480x800 so that view holders exist and
        // cells have real bounds. Without this, findViewHolderForAdapterPosition can return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        // cell.getLeft and getTop are in the grid's coordinates, so the tap lands on the cell's
        // centre when it is dispatched to the grid.
        tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        waitFor("the viewer", MediaViewerFragment::isActive);
        assertEquals(ChatHelper.ScreenType.MediaViewer, MainActivity.currentScreen);

        MediaViewerFragment.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the file name is compared, so any URI form passes as long as its last segment is
        // the sent file's name.
        assertEquals(new java.io.File(path).getName(), stream.getLastPathSegment());

        main.onBackPressed();
        waitFor("the gallery again", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ProfileGallery && !MediaViewerFragment.isActive());

        // A video, as the gallery opens it: the viewer's player is released when the app goes to
        // the background and back (the viewer builds a new one) and when the viewer is left.
        java.io.File clip = new java.io.File(main.getCacheDir(), "clip.mp4");
        // The bytes are only there so the file exists. ShadowMediaPlayer plays from the MediaInfo
        // registered next: a 60000 ms (60 s) duration and no preparation delay.
        java.nio.file.Files.write(clip.toPath(), new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ChatHelper.ShareItem video = new ChatHelper.ShareItem();
        video.kind = ChatHelper.MediaType.Video;
        video.path = clip.getPath();
        main.showScreen(ChatHelper.ScreenType.MediaViewer, video);
        waitFor("the video playing", () -> MediaViewerFragment.isActive() && player().isPlaying());
        MediaPlayer first = player();
        // Pausing and stopping the activity, then restarting and resuming it, takes the app to the
        // background and back.
        mainController.pause().stop();
        mainController.restart().resume();
        // The reference comparison proves that a new player was built rather than the first one
        // being reused.
        waitFor("the video playing again", () -> player() != first && player().isPlaying());
        // END is the state ShadowMediaPlayer reports after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = player();
        main.onBackPressed();
        waitFor("the gallery after the video", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ProfileGallery && main.findViewById(R.id.gfRvGallery) != null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /** The player of the open viewer's video. */
    private static MediaPlayer player() {
        try {
            // The player sits two private fields deep: videoPlayer on the viewer fragment, then
            // mediaPlayer on that object.
            java.lang.reflect.Field field = MediaViewerFragment.class.getDeclaredField("videoPlayer");
            field.setAccessible(true);
            Object videoPlayer = field.get(MediaViewerFragment.getInstance());
            field = videoPlayer.getClass().getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(videoPlayer);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the test fails without declaring
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The pause lets work posted by the click run before the caller's next check.
        idle(200);
    }
}
