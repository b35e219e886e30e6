package com.pelvino.triton;

import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * From the new-chat menu Alice picks Bob and Carol for a blast message, saves them as a
 * blast group from the chat's menu and types it once in the group's chat; the server delivers it
 * to each of them, the blast screen closes and each chat holds it. Back from the group's name
 * form, the chat list shows the saved group, and its row opens the group's blast chat again.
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
        ChatViewController.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_schedule_meeting_create));
        waitFor("the blast group's name form", InputFragment::isShowing);
        ((EditText) main.findViewById(R.id.inputfEtInputText)).setText("Office");
        main.findViewById(R.id.inputfBtnOK).performClick();
        waitFor("the blast group's chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView && main.findViewById(R.id.cvfEtChatText) != null);
        idle(300);

        typeAndSend("office closed friday");
        waitFor("the blast at Bob's and Carol's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 1 && EngineStandIn.imsOf(ALICE, CAROL).size() == 1);
        waitFor("back from the blast chat", () -> MainActivity.currentScreen != ChatHelper.ScreenType.ChatView);
        waitFor("the blast in Bob's and Carol's chats", () -> last(BOB).equals("office closed friday") && last(CAROL).equals("office closed friday"));
        main.onBackPressed();
        waitFor("the saved blast group listed", () -> ChatsFragment.isActive() && chatRow("Office") != null);
        tap(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Office"));
        waitFor("the saved group's blast chat", () -> MainActivity.currentScreen == ChatHelper.ScreenType.ChatView && main.findViewById(R.id.cvfEtChatText) != null);
        typeAndSend("office open monday");
        waitFor("the second blast at Bob's and Carol's", () -> EngineStandIn.imsOf(ALICE, BOB).size() == 2 && EngineStandIn.imsOf(ALICE, CAROL).size() == 2);
    }

    private static String last(String chat) {
        ChatHelper.Conversation room = AppController.getInstance().findChat(chat);
        return room == null || room.messages.isEmpty() ? "" : room.messages.get(room.messages.size() - 1).text;
    }
}
