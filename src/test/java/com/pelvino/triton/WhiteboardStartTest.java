package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.whiteboard.WhiteboardFragment;

import org.junit.Test;

/**
 * F1: from a chat with Bob, the overflow's "Whiteboard" starts a whiteboard session with him and
 * shows the whiteboard screen.
 */
public class WhiteboardStartTest extends ChatTestBase {

    @Test
    public void chatMenuStartsAWhiteboardWithTheContact() {
        signIn();
        openChat(BOB);

        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("whiteboard", -1, "Whiteboard"));
        waitFor("the whiteboard", WhiteboardFragment::isInstanceActive);

        assertEquals(ChatHelper.ScreenType.Whiteboard, MainActivity.currentScreen);
        ChatHelper.WhiteboardItem board = WhiteboardFragment.findWbSession(WhiteboardFragment.currentWbId);
        assertNotNull(board);
        assertEquals(BOB, board.mobileNo);
    }
}
