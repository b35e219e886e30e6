package com.pelvino.triton;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * B14: from the new-chat menu Alice picks Bob and Carol for a blast message and types it once;
 * the server delivers it to each of them, the blast screen closes and each chat holds it.
 */
public class BlastMessageTest extends ChatTestBase {

    @Test
    public void blastReachesEachRecipient() {
        signIn();
        main.showNewChatMenu(true);
        menuEntry("Blast message");
        pickAndConfirm(BOB, CAROL);
        waitFor("the blast chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView && main.findViewById(R.id.cvfEtChatText) != null);
        idle(300);

        typeAndSend("office closed friday");
        waitFor("the blast at Bob's and Carol's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 1 && EngineStandIn.imsOf(ALICE, CAROL).size() == 1);
        waitFor("back from the blast chat", () -> MainActivity.currentScreen != ChatHelper.ScreenType.ChatView);
        waitFor("the blast in Bob's and Carol's chats", () -> last(BOB).equals("office closed friday") && last(CAROL).equals("office closed friday"));
    }

    private static String last(String chat) {
        ChatHelper.Conversation room = AppController.getInstance().findChat(chat);
        return room == null || room.messages.isEmpty() ? "" : room.messages.get(room.messages.size() - 1).text;
    }
}
