package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Bob has blocked Alice, so her text to him stays sending; when the chat (it holds a
 * file of Bob's and was opened before) loads it again past the SDK's time, its bubble shows it
 * failed. Bob unblocks her, a tap on the bubble sends the text again, it reaches Bob and the
 * bubble shows it sent.
 */
public class ResendMessageTest extends ChatTestBase {

    @Test
    public void aTapResendsAFailedText() {
        signIn();
        // the chat already holds a file of Bob's and has been opened before
        EngineStandIn.upload("f-b8", "minutes".getBytes());
        EngineStandIn.fromPeer(BOB, 1097, "f-b8", ALICE, "upload", "", "minutes.pdf", "f-b8", ""); // MOCA_UPLOAD_FILE by Bob
        openChat(BOB);
        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
        EngineStandIn.fromPeer(BOB, 1021, ALICE); // MOCA_BLOCK_CONTACT by Bob
        openChat(BOB);
        typeAndSend("are you there?");
        idle(16000);
        openChat(BOB); // the chat loads its latest page from the SDK again
        waitFor("the bubble failed", () -> bubble("are you there?") != null && "Retry".equals(time(bubble("are you there?"))));

        EngineStandIn.fromPeer(BOB, 1022, ALICE); // MOCA_UNBLOCK_CONTACT by Bob
        tap(messageList(), bubble("are you there?"));
        waitFor("the bubble sent", () -> bubble("are you there?") != null && isTick(stateIcon(bubble("are you there?"))));
        List<Map<String, String>> atBob = EngineStandIn.imsOf(ALICE, BOB);
        assertEquals(2, atBob.size()); // Bob's file and the text
        assertEquals("are you there?", AppController.getInstance().findMessage(BOB, "", atBob.get(1).get("imid")).text);
        assertEquals(2, AppController.getInstance().findChat(BOB).messages.size()); // Bob's file and the text; the failed one left
    }

    private static String time(View bubble) {
        return ((TextView) bubble.findViewById(R.id.cviRlTvTime)).getText().toString();
    }
}
