package com.pelvino.triton;

import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * Alice archives her chat with Bob from the chat list's long-press menu; it leaves the list
 * for the "Archive" row, which opens the archived chats holding it; unarchived there, it is back in the list.
 */
public class ArchiveChatTest extends ChatTestBase {

    @Test
    public void archivedChatMovesToTheArchivedList() throws InterruptedException {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b12", "", ALICE, "archive me", "", "");
        waitFor("Bob's chat", () -> chatRow("Bob") != null);

        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Bob"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_archive);
        waitFor("the archive row", () -> chatRow("Archive(1)") != null);
        assertNull(chatRow("Bob"));

        tap(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Archive(1)"));
        waitFor("the archived chats", ArchivedChatsFragment::isCurrentVisible);
        RecyclerView archived = main.findViewById(R.id.chatsfLvChatHistories);
        waitFor("Bob's chat archived", () -> rowWithText(archived, R.id.chliTvDisplayName, "Bob") != null);
        // back from the background the list starts again: a long press still selects the chat once
        mainController.pause().stop().start().resume();
        idle(300);

        // Unarchive from the archived chats: the chat is back in the chat list
        longPress(archived, rowWithText(archived, R.id.chliTvDisplayName, "Bob"));
        // the list drops a refresh asked within a second (of real time) of the last one, the
        // selection's: the tap comes later, as a user's does
        Thread.sleep(1100);
        chooseAction(ArchivedChatsFragment.getCurrent(), R.id.action_chats_archive);
        waitFor("Bob's chat unarchived", () -> rowWithText(archived, R.id.chliTvDisplayName, "Bob") == null);
        main.onBackPressed();
        waitFor("Bob's chat in the chat list", () -> ChatsFragment.isActive() && chatRow("Bob") != null && chatRow("Archive(1)") == null);
    }
}
