package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A message from Bob puts his chat in Alice's list with an unread badge; a tap opens the
 * chat with the message, which is then read (the server holds it read), so the badge is gone
 * back in the list. Marked unread from its long-press menu, the row shows its badge again. In the
 * chat with Carol, the avatar in the header opens her contact card.
 */
public class ChatListTest extends ChatTestBase {

    @Test
    public void incomingChatIsListedOpenedAndRead() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b1", "", ALICE, "lunch at noon?", "", "");
        waitFor("Bob's chat with one unread", () -> chatRow("Bob") != null && badge(chatRow("Bob")) == 1);

        chatRow("Bob").performClick();
        waitFor("the chat with Bob", () -> ChatViewController.isCurrentChat(BOB, "") && bubble("lunch at noon?") != null);

        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
        waitFor("Bob's chat read", () -> chatRow("Bob") != null && badge(chatRow("Bob")) == 0);
        assertEquals("lunch at noon?", ((TextView) chatRow("Bob").findViewById(R.id.chliTvLastMsg)).getText().toString());
        assertEquals("3", EngineStandIn.imsOf(ALICE, BOB).get(0).get("state"));

        // Mark unread from the row's long-press menu: the badge shows again, empty
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Bob"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_mark_as_unread);
        waitFor("Bob's chat marked unread", () -> chatRow("Bob") != null
                && chatRow("Bob").findViewById(R.id.chliTvBadgeCount).getVisibility() == View.VISIBLE);

        openChat(CAROL);
        main.findViewById(R.id.abmIvIcon).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("C", ((TextView) card.findViewById(R.id.cpdTvChar)).getText().toString());
        for (int action : new int[] {R.id.cpdIvChat, R.id.cpdIvCall, R.id.cpdIvVideo, R.id.cpdIvMore}) {
            assertTrue(card.findViewById(action).isShown());
        }
    }
}
