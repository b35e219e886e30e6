package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * B8 (resend): Bob has blocked Alice, so her text to him stays sending; when the chat loads it
 * again past the SDK's time, its bubble shows it failed. Bob unblocks her, a tap on the bubble
 * sends the text again, it reaches Bob and the bubble shows it sent.
 */
public class ResendMessageTest extends ChatTestBase {

    @Test
    public void aTapResendsAFailedText() {
        signIn();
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
        assertEquals(1, atBob.size());
        assertEquals("are you there?", AppController.getInstance().findMessage(BOB, "", atBob.get(0).get("imid")).text);
        assertEquals(1, AppController.getInstance().findChat(BOB).messages.size()); // the failed one left
    }

    private static String time(View bubble) {
        return ((TextView) bubble.findViewById(R.id.cviRlTvTime)).getText().toString();
    }
}
