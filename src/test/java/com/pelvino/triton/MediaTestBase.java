package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowActivity;

/**
 * Media tests: photos picked through the app's attach menus, as the device's picker hands them
 * back.
 */
public abstract class MediaTestBase extends ChatTestBase {

    /** A small 64x48 PNG in the app's cache, as a camera or the device's gallery would hold it. */
    File photo(String name) throws IOException {
        File photo = new File(main.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Hands a photo back from the picker the app started last; the preview opens with it. */
    void pickFromPicker(File photo) {
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("the preview", () -> main.findViewById(R.id.ipvpfIvSend) != null);
    }

    /** Picks a photo through the gallery picker that the open chat's attach menu starts. */
    void pickImage(String name) throws IOException {
        File photo = photo(name);
        ChatViewController.getInstance().handleAttachOption(2004);
        pickFromPicker(photo);
    }

    /** The first image the signed-in account sent to a peer; null if none. */
    static ChatHelper.ChatMessage sentImage(String peer) {
        ChatHelper.Conversation chat = AppController.getInstance().findChat(peer);
        if (chat != null) {
            for (ChatHelper.ChatMessage m : chat.messages) {
                if (m.type == ChatHelper.MessageType.FtImage && m.isMine) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Picks an image in the chat with a peer and sends it from the preview as it is. */
    ChatHelper.ChatMessage sendImage(String peer, String name) throws IOException {
        pickImage(name);
        main.findViewById(R.id.ipvpfIvSend).performClick();
        waitFor("the image sent", () -> sentImage(peer) != null && sentImage(peer).status == ChatHelper.MessageStatus.Sent);
        return sentImage(peer);
    }
}
