package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.pelvino.triton.apputils.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * B6 (the preview): an image picked from the chat's attach menu opens the preview; the crop
 * screen's Done returns to it with the cropped copy, and Send sends that copy to Bob.
 */
public class ImagePreviewTest extends ChatTestBase {

    @Test
    public void pickedImageIsCroppedAndSent() throws Exception {
        signIn();
        openChat(BOB);
        File photo = new File(main.getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ChatViewController.getInstance().handleAttachOption(2004);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("the preview", () -> main.findViewById(R.id.ipvpfIvCrop) != null);

        main.findViewById(R.id.ipvpfIvCrop).performClick();
        waitFor("the crop screen", () -> main.findViewById(R.id.mcfBtDone) != null);
        idle(500);
        main.findViewById(R.id.mcfBtDone).performClick();
        waitFor("the preview again", () -> main.findViewById(R.id.ipvpfIvSend) != null);

        main.findViewById(R.id.ipvpfIvSend).performClick();
        waitFor("the image sent", () -> sentImage() != null && sentImage().status == ChatHelper.MessageStatus.Sent);
        String path = sentImage().attachment.path;
        assertTrue(path.startsWith(FileUtils2.getSentImagesDir()));
        // The default crop frame is a square of four fifths of the shorter side.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        assertEquals(38, size.outWidth);
        assertEquals(38, size.outHeight);
    }

    private static ChatHelper.ChatMessage sentImage() {
        ChatHelper.Conversation chat = AppController.getInstance().findChat(BOB);
        if (chat != null) {
            for (ChatHelper.ChatMessage m : chat.messages) {
                if (m.type == ChatHelper.MessageType.FtImage && m.isMine) {
                    return m;
                }
            }
        }
        return null;
    }
}
