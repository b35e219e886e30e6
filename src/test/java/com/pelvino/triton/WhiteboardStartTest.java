package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * From a chat with Bob, the overflow's "Whiteboard" starts a whiteboard session with him and
 * shows the whiteboard screen; from the group chat "Project team" it starts the group's board,
 * whose shapes the server relays to the group.
 */
public class WhiteboardStartTest extends ChatTestBase {

    @Test
    public void chatMenuStartsAWhiteboardWithTheContactOrGroup() {
        signIn();
        openChat(BOB);

        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("whiteboard", -1, "Whiteboard"));
        waitFor("the whiteboard", WhiteboardFragment::isInstanceActive);

        assertEquals(ChatHelper.ScreenType.Whiteboard, MainActivity.currentScreen);
        ChatHelper.WhiteboardItem board = WhiteboardFragment.findWbSession(WhiteboardFragment.currentWbId);
        assertNotNull(board);
        assertEquals(BOB, board.mobileNo);

        openChat("group101");
        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("whiteboard", -1, "Whiteboard"));
        waitFor("the group's whiteboard", () -> WhiteboardFragment.isInstanceActive() && "sid_g101".equals(WhiteboardFragment.currentWbId));
        board = WhiteboardFragment.findWbSession(WhiteboardFragment.currentWbId);
        assertTrue(board.isGroup);
        assertEquals("101", board.groupId);
        WebView page = main.findViewById(R.id.wbfWvLoadWB);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wbmsg_sid_g101#cmVjdCAxMCAxMCA1MCA1MA=="));
        assertEquals("cmVjdCAxMCAxMCA1MCA1MA==", EngineStandIn.boardOf("101").get(0));
    }
}
