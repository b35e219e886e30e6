package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * After an image is sent to Bob, the menu's Gallery lists it, under its month, on the Media
 * tab. With a second one sent, Bob's profile shows each image's own thumbnail in its media row and
 * counts two, also after a new intent redraws it.
 */
public class GalleryTest extends MediaTestBase {

    @Test
    public void galleryListsTheSentImage() throws Exception {
        signIn();
        openChat(BOB);
        String path = sendImage(BOB, "harbour.png").attachment.path;

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        waitFor("the gallery", () -> main.findViewById(R.id.gfRvGallery) != null);
        RecyclerView grid = main.findViewById(R.id.gfRvGallery);
        waitFor("the image in the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        GalleryAdapter gallery = (GalleryAdapter) grid.getAdapter();
        assertEquals("Current Month", gallery.getItem(0).header);
        assertEquals(path, gallery.getItem(1).path);

        openChat(BOB);
        sendImage(BOB, "pier.png");
        waitFor("both images sent", () -> AppController.getInstance().findChat(BOB).messages.stream()
                .filter(m -> m.type == ChatHelper.MessageType.FtImage && m.status == ChatHelper.MessageStatus.Sent).count() == 2);
        main.showScreen(ChatHelper.ScreenType.BuddyProfile, AppController.getInstance().findContact(BOB));
        ActivityController<BuddyProfileActivity> profile = Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup();
        // the thumbnails start at 500 ms; both are decoded before the main thread shows them
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Thread.sleep(2000);
        LinearLayout media = profile.get().findViewById(R.id.bpfLlGalleryHolder);
        assertEquals(2, media.getChildCount());
        waitFor("each thumbnail in its own view", () -> thumbnailShown(media, 0) && thumbnailShown(media, 1));
        assertEquals("2", ((TextView) profile.get().findViewById(R.id.bpfTvMediaCount)).getText().toString());
        profile.newIntent(new Intent());
        assertEquals("2", ((TextView) profile.get().findViewById(R.id.bpfTvMediaCount)).getText().toString());
    }

    /** Whether the media row's item at index shows a decoded 64 px thumbnail. */
    static boolean thumbnailShown(LinearLayout media, int index) {
        Drawable thumb = ((ImageView) ((LinearLayout) media.getChildAt(index)).getChildAt(0)).getDrawable();
        return thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap().getWidth() == 64;
    }
}
