package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * B2: Alice opens the chat with Bob and sees him typing; an empty text is not sent; a typed text
 * is, its bubble shows it and then the state the server reports (delivered: Bob is online).
 */
public class ChatSendTest extends ChatTestBase {

    @Test
    public void sendsATextAndSeesItDelivered() {
        signIn();
        openChat(BOB);
        EngineStandIn.fromPeer(BOB, 1038, ALICE, "true");
        waitFor("Bob typing", () -> ((TextView) main.findViewById(R.id.cvfTvTypingStatus)).getText().toString().startsWith("Bob is typing"));

        typeAndSend("   ");
        assertNull(AppController.getInstance().findChat(BOB));

        typeAndSend("hello Bob");
        waitFor("the bubble delivered", () -> bubble("hello Bob") != null && isTick(stateIcon(bubble("hello Bob"))));
        assertEquals("", ((EditText) main.findViewById(R.id.cvfEtChatText)).getText().toString());
    }
}
