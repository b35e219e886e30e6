package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatHelper.Conversation;
import com.pelvino.tritonsdk.EngineStandIn;

import java.util.List;

import org.junit.Test;

/**
 * The chat list AppController keeps as messages arrive for a signed-in account: a row per
 * chat and per group, unread counts (marked-unread chats count, archived ones do not), a new
 * message brings an archived chat back, and at most three chats stay pinned.
 */
public class AppControllerTest extends AppTestBase {

    private static int nextIm;

    private static void im(String from, String text) {
        EngineStandIn.fromPeer(from, 1035, "t-" + (++nextIm), "", ALICE, text, "", "");
        idle(100);
    }

    private static Conversation row(List<Conversation> list, String key) {
        for (Conversation c : list) {
            if (key.equals(c.key)) {
                return c;
            }
        }
        return null;
    }

    private String topRow() {
        ChatListAdapter rows = (ChatListAdapter) ((RecyclerView) main.findViewById(R.id.chatsfRvChatHistories)).getAdapter();
        return rows == null || rows.getItemCount() == 0 ? null : rows.getItem(0).key;
    }

    @Test
    public void chatListCountsUnreadChatsAndKeepsPinsAndArchives() {
        signIn();
        AppController chats = AppController.getInstance();
        im(BOB, "one");
        im(BOB, "two");
        im(CAROL, "hi");
        waitFor("Carol's message", () -> chats.findChat(CAROL) != null);

        List<Conversation> list = chats.getChatList(false);
        String group = AppController.toGroupKey("101");
        assertEquals(2, row(list, BOB).unreadCount);
        assertEquals("two", row(list, BOB).previewText);
        assertEquals("Bob", row(list, BOB).displayName);
        assertEquals("Project team", row(list, group).displayName);
        assertNull(row(list, ALICE));
        assertEquals(2, chats.getUnreadChatsCount("test", false));
        assertEquals(3, chats.getTotalUnreadCount());
        // the Chats tab lists the newest chat first; its refresh stores the unread count
        waitFor("Carol's chat on top", () -> CAROL.equals(topRow()));
        // Tab titles refresh at most once in 3 s of real time (MainActivity.refreshIfIdle): the next
        // refresh after that shows the count.
        try {
            Thread.sleep(3100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        main.refreshIfIdle();
        assertEquals("Chats (2)", ((TextView) main.findViewById(R.id.cmTabTvChats)).getText().toString());

        im(BOB, "three");
        waitFor("Bob's chat on top", () -> BOB.equals(topRow()));

        chats.setChatUnread(row(list, group), true);
        assertEquals(3, chats.getUnreadChatsCount("test", false));

        chats.setChatArchived(false, CAROL);
        assertEquals(2, chats.getUnreadChatsCount("test", false));
        im(CAROL, "back again");
        waitFor("Carol's chat unarchived", () -> !chats.findChat(CAROL).isArchived);

        im(DAVE, "four");
        waitFor("Dave's message", () -> chats.findChat(DAVE) != null);
        for (String key : new String[]{BOB, CAROL, group, DAVE}) {
            chats.setChatPinned(false, key);
        }
        assertEquals(3, chats.loadPinnedChats().size());
        assertFalse(chats.findChat(DAVE).isPinned);
        // archiving a pinned chat unpins it, which makes room
        chats.setChatArchived(false, BOB);
        assertFalse(chats.findChat(BOB).isPinned);
        chats.setChatPinned(false, DAVE);
        assertTrue(chats.findChat(DAVE).isPinned);
    }
}
