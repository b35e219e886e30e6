package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * From the long-press menu Alice copies a message of Bob's and forwards it to Carol: the
 * server delivers it to her and Carol's chat shows it; its info opens from the menu.
 */
public class ForwardMessageTest extends ChatTestBase {

    @Test
    public void messageIsCopiedForwardedAndItsInfoShown() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b5", "", ALICE, "pass it on", "", "");
        openChat(BOB);
        waitFor("Bob's message", () -> bubble("pass it on") != null);

        longPress(messageList(), bubble("pass it on"));
        chooseAction(ChatViewController.getInstance(), R.id.action_copy);
        // The clipboard comes from the application context, and the copied text is expected in the
        // first item of the primary clip.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pass it on", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(messageList(), bubble("pass it on"));
        chooseAction(ChatViewController.getInstance(), R.id.action_forward);
        pickAndConfirm(CAROL);
        // Exactly one stored message from Alice to Carol means the forward was sent once.
        waitFor("the message at Carol's", () -> EngineStandIn.imsOf(ALICE, CAROL).size() == 1);

        // After forwarding, the app moves to Carol's chat, so the bubble is looked up there rather
        // than in Bob's chat.
        waitFor("Carol's chat with the forwarded bubble", () -> ChatViewController.isCurrentChat(CAROL, "") && bubble("pass it on") != null);
        // A visible forwarded holder is what marks the bubble in Carol's chat as forwarded.
        assertEquals(View.VISIBLE, bubble("pass it on").findViewById(R.id.cviLlForwardedHolder).getVisibility());

        longPress(messageList(), bubble("pass it on"));
        chooseAction(ChatViewController.getInstance(), R.id.action_info);
        waitFor("the message info", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatInfo);
    }
}
