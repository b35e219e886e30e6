package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pelvino.tritonsdk.EngineStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Another app shares a file, then a text, with the running app (ACTION_SEND); each time
 * Alice picks Bob, the server delivers the item to him and his chat opens with it. The contacts app
 * shares a contact card the same way.
 */
public class ShareInTest extends ChatTestBase {

    @Test
    public void sharedFileAndTextReachThePickedContact() throws Exception {
        signIn();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "agenda.txt");
        Files.write(file.toPath(), "1. budget".getBytes());
        mainController.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        pickAndConfirm(BOB);
        waitFor("the file at Bob's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 1);
        assertEquals("1", EngineStandIn.imsOf(ALICE, BOB).get(0).get("type"));

        mainController.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes of monday"));
        pickAndConfirm(BOB);
        waitFor("the text at Bob's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 2);
        waitFor("the text in the chat with Bob", () -> ChatViewController.isCurrentChat(BOB, "") && bubble("minutes of monday") != null);

        // the contacts app shares a card whose only number is a home one
        Uri card = Uri.parse("content://com.android.contacts/contacts/as_vcard/carol");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(card,
                new ByteArrayInputStream("BEGIN:VCARD\nVERSION:2.1\nFN:Carol\nTEL;HOME:5550101\nEND:VCARD\n".getBytes()));
        mainController.newIntent(new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, card));
        pickAndConfirm(BOB);
        waitFor("the card at Bob's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 3);
    }
}
