package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.pelvino.triton.apputils.FileUtils2;

import org.junit.Test;

/**
 * B6 (the preview): an image picked from the chat's attach menu opens the preview; the crop
 * screen's Done returns to it with the cropped copy, and Send sends that copy to Bob.
 */
public class ImagePreviewTest extends MediaTestBase {

    @Test
    public void pickedImageIsCroppedAndSent() throws Exception {
        signIn();
        openChat(BOB);
        pickImage("beach.png");

        main.findViewById(R.id.ipvpfIvCrop).performClick();
        waitFor("the crop screen", () -> main.findViewById(R.id.mcfBtDone) != null);
        idle(500);
        main.findViewById(R.id.mcfBtDone).performClick();
        waitFor("the preview again", () -> main.findViewById(R.id.ipvpfIvSend) != null);

        main.findViewById(R.id.ipvpfIvSend).performClick();
        waitFor("the image sent", () -> sentImage(BOB) != null && sentImage(BOB).status == ChatHelper.MessageStatus.Sent);
        String path = sentImage(BOB).attachment.path;
        assertTrue(path.startsWith(FileUtils2.getSentImagesDir()));
        // The default crop frame is a square of four fifths of the shorter side.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(38, size.outWidth);
        assertEquals(38, size.outHeight);
    }
}
