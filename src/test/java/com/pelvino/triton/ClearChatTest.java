package com.pelvino.triton;

import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alice clears her chat with Bob from the chat's menu (its messages go), then deletes her
 * conversation with Carol from the chat list's long-press menu (its row goes).
 */
public class ClearChatTest extends ChatTestBase {

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chatIsClearedAndAConversationDeleted() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b10a", "", ALICE, "first", "", "");
        EngineStandIn.fromPeer(CAROL, 1035, "im-b10b", "", ALICE, "from Carol", "", "");
        openChat(BOB);
        waitFor("Bob's message", () -> bubble("first") != null);

        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("clear chat", -1, "Clear chat"));
        confirm();
        waitFor("the chat cleared", () -> bubble("first") == null);
        assertNull(AppController.getInstance().findChat(BOB));

        main.onBackPressed();
        waitFor("Carol's chat", () -> chatRow("Carol") != null);
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Carol"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_delete);
        confirm();
        waitFor("Carol's chat deleted", () -> chatRow("Carol") == null && AppController.getInstance().findChat(CAROL) == null);
    }
}
