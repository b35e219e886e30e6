package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * After an image is sent to Bob, the menu's Gallery lists it, under its month, on the Media
 * tab.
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
    }
}
