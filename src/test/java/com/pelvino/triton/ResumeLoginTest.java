package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.Moca;

import org.junit.Test;

/**
 * Alice's stored login is resumed when the app starts again as a new process, its answer in
 * before the start-up's presence reset. Read receipts, turned off in Settings, stay off through two
 * new starts: Bob's message that she then opens stays unread at the server, and her reply reaches it.
 */
public class ResumeLoginTest extends ChatTestBase {

    @Test
    public void storedLoginIsResumedAtStart() throws ReflectiveOperationException {
        signIn();
        SettingsNavigation.openSettings(main, ChatHelper.SettingsKey.Account, ChatHelper.SettingsKey.Account_Privacy,
                ChatHelper.SettingsKey.Account_Privacy_ReadReceipts);
        resumeFirst = true;
        for (int i = 0; i < 2; i++) {
            restart();
            waitFor("the Chats tab", ChatsFragment::isActive);
        }

        EngineStandIn.fromPeer(BOB, 1035, "im-a2", "", ALICE, "lunch?", "", "");
        waitFor("Bob's text, unread", () -> Moca.instance().hasUnreadCount(false, BOB));
        openChat(BOB);
        waitFor("Bob's text, read", () -> bubble("lunch?") != null && !Moca.instance().hasUnreadCount(false, BOB));
        typeAndSend("yes");
        waitFor("the reply at the server", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 2);
        assertEquals("2", EngineStandIn.imsOf(ALICE, BOB).get(0).get("state"));
    }
}
