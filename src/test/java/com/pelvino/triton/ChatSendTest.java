package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * Alice opens the chat with Bob and sees him typing, and he hears that she is; an empty text
 * is not sent; a typed text is, its bubble shows it and then the state the server reports
 * (delivered: Bob is online). In the group chat Bob wrote to, her answer shows as her bubble.
 */
public class ChatSendTest extends ChatTestBase {

    @Test
    public void sendsATextAndSeesItDelivered() {
        signIn();
        openChat(BOB);
        EngineStandIn.fromPeer(BOB, 1038, ALICE, "true");
        waitFor("Bob typing", () -> ((TextView) main.findViewById(R.id.cvfTvTypingStatus)).getText().toString().startsWith("Bob is typing"));

        EditText input = main.findViewById(R.id.cvfEtChatText);
        waitFor("Alice typing at Bob's", () -> {
            input.append("h");
            return EngineStandIn.isTyping(ALICE, BOB);
        });

        typeAndSend("   ");
        assertNull(AppController.getInstance().findChat(BOB));

        typeAndSend("hello Bob");
        waitFor("the bubble delivered", () -> bubble("hello Bob") != null && isTick(stateIcon(bubble("hello Bob"))));
        assertEquals("", ((EditText) main.findViewById(R.id.cvfEtChatText)).getText().toString());
        // An unsent text is kept as the chat's draft when she leaves and comes back.
        ((EditText) main.findViewById(R.id.cvfEtChatText)).setText("see you");
        main.onBackPressed();
        openChat(BOB);
        assertEquals("see you", ((EditText) main.findViewById(R.id.cvfEtChatText)).getText().toString());

        main.onBackPressed();
        EngineStandIn.fromPeer(BOB, 1089, "im-b2g", "101", "hello team", "", "");
        waitFor("the group's chat", () -> chatRow("Project team") != null);
        tap(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Project team"));
        waitFor("the group chat", () -> ChatViewController.isCurrentChat("", "101") && bubble("hello team") != null);
        assertEquals(BOB, ((TextView) bubble("hello team").findViewById(R.id.cviTvDisplayName)).getText().toString());
        typeAndSend("hi team");
        waitFor("the group bubble sent", () -> bubble("hi team") != null && isTick(stateIcon(bubble("hi team"))));
        assertEquals(2, EngineStandIn.imsOf(ALICE, "101").size());
    }
}
