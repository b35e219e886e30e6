package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A tap on an image in the gallery opens it in the media viewer, whose Share hands the file
 * to the share sheet; Back returns to the gallery.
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
        waitFor("the image in the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);

        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        waitFor("the viewer", MediaViewerFragment::isActive);
        assertEquals(ChatHelper.ScreenType.MediaViewer, MainActivity.currentScreen);

        MediaViewerFragment.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new java.io.File(path).getName(), stream.getLastPathSegment());

        main.onBackPressed();
        waitFor("the gallery again", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ProfileGallery && !MediaViewerFragment.isActive());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }
}
