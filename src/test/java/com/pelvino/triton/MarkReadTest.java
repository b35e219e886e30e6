package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.Moca;

import org.junit.Test;

/**
 * Bob's message while the app is in the background: Mark as Read on its notification marks the
 * chat read without opening it.
 */
public class MarkReadTest extends AppTestBase {

    @Test
    public void markAsReadFromTheNotification() throws Exception {
        signIn();
        toBackground();

        EngineStandIn.fromPeer(BOB, 1035, "im-7", "", ALICE, "lunch?", "", "");
        waitFor("unread", () -> Moca.instance().hasUnreadCount(false, BOB));
        notificationAction("Mark as Read").actionIntent.send();

        waitFor("read", () -> !Moca.instance().hasUnreadCount(false, BOB));
        assertEquals(0, AppController.getInstance().findChat(BOB).unreadCount);
        assertFalse(ChatViewController.isChatActive());
    }
}
