package com.pelvino.triton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelvino.tritonsdk.EngineStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Bob sends Alice a file; its bubble in her chat offers the download, and a tap on
 * it fetches the file from the server and the bubble shows it is there.
 */
public class FileDownloadTest extends ChatTestBase {

    @Test
    public void aTapDownloadsAFileFromBob() throws Exception {
        signIn();
        openChat(BOB);
        byte[] minutes = "minutes of Monday".getBytes(StandardCharsets.UTF_8);
        EngineStandIn.upload("f-b1", minutes);
        EngineStandIn.fromPeer(BOB, 1097, "f-b1", ALICE, "upload", "", "minutes.pdf", "f-b1", ""); // MOCA_UPLOAD_FILE by Bob
        waitFor("Bob's file in the chat", () -> fileBubble() != null);
        assertEquals(View.VISIBLE, fileBubble().findViewById(R.id.cviIvVideoThumbnail).getVisibility());

        fileBubble().findViewById(R.id.cviIvImage).performClick();
        waitFor("the file downloaded", () -> fileBubble().findViewById(R.id.cviIvVideoThumbnail).getVisibility() == View.GONE);
        ChatHelper.ChatMessage file = AppController.getInstance().findMessage(BOB, "", "f-b1");
        assertArrayEquals(minutes, Files.readAllBytes(new File(file.attachment.path).toPath()));
    }

    /** The bubble of Bob's file, laid out on screen; null until it shows. */
    private View fileBubble() {
        ChatHelper.ChatMessage file = AppController.getInstance().findMessage(BOB, "", "f-b1");
        MessageAdapter adapter = (MessageAdapter) messageList().getAdapter();
        rowWithText(messageList(), R.id.cviRlTvMsg, ""); // lays the list out
        for (int i = 0; file != null && i < adapter.getItemCount(); i++) {
            if (adapter.getMessage(i) == file) {
                return messageList().findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }
}
