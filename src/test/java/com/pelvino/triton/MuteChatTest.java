package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.tritonsdk.Moca;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alice mutes her chat with Bob for a week from the chat list's long-press menu; the SDK
 * keeps the week, and the row shows the mute icon. Unmuted from the same menu, the icon goes.
 * The group Project team, not opened before, is muted and unmuted from its row the same way.
 */
public class MuteChatTest extends ChatTestBase {

    @Test
    public void chatIsMutedForAWeek() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b13", "", ALICE, "so many messages", "", "");
        waitFor("Bob's chat", () -> chatRow("Bob") != null);

        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Bob"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_mute);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.modRgMuteOptions)).check(R.id.modRb1Week);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the mute icon", () -> chatRow("Bob") != null && chatRow("Bob").findViewById(R.id.chliIvMute).getVisibility() == View.VISIBLE);
        MocaSettings.MOCA_NOTIFICATIONS settings = Moca.instance().getNotificationsByContactNo(BOB);
        assertEquals(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_WEEK, settings.getMuteType());
        assertTrue(settings.isMuteActive());

        // Every chat chosen is muted, so the same action unmutes at once, and the icon goes.
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Bob"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_mute);
        waitFor("the mute icon gone", () -> chatRow("Bob") != null && chatRow("Bob").findViewById(R.id.chliIvMute).getVisibility() == View.GONE);

        // A group never opened in this session is muted and unmuted from its row in the same way.
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Project team"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_mute);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.modRgMuteOptions)).check(R.id.modRb1Week);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the group's mute icon", () -> chatRow("Project team") != null && chatRow("Project team").findViewById(R.id.chliIvMute).getVisibility() == View.VISIBLE);
        assertTrue(Moca.instance().getNotificationsByGroupId("101").isMuteActive());
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Project team"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_mute);
        waitFor("the group's mute icon gone", () -> chatRow("Project team") != null && chatRow("Project team").findViewById(R.id.chliIvMute).getVisibility() == View.GONE);
    }
}
