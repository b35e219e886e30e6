package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.tritonsdk.EngineStandIn;

import java.util.Arrays;

import org.junit.Test;

/**
 * From the new-chat menu, Alice names a group and picks Bob and Carol; the server creates it
 * with the three of them and its chat opens; back leads to the chat list, where its row shows
 * the time it was made.
 */
public class CreateGroupTest extends ChatTestBase {

    @Test
    public void groupIsCreatedWithTwoContacts() {
        signIn();
        main.showNewChatMenu(true);
        menuEntry("Start a group chat");
        waitFor("the group name form", InputFragment::isShowing);
        ((EditText) main.findViewById(R.id.inputfEtInputText)).setText("Lunch club");
        main.findViewById(R.id.inputfBtnOK).performClick();

        pickAndConfirm(BOB, CAROL);
        waitFor("the group's chat", () -> group("Lunch club") != null && ChatViewController.isCurrentChat("", group("Lunch club").groupId));
        assertEquals(Arrays.asList(ALICE, BOB, CAROL), GroupMembersTest.members(group("Lunch club").groupId));

        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
        // The row of the group, with no messages yet, shows the time it was made.
        waitFor("the group's row", () -> chatRow("Lunch club") != null);
        assertEquals(AppUtils.formatChatTime(group("Lunch club").createdAt, false),
                ((TextView) chatRow("Lunch club").findViewById(R.id.chliTvDateTime)).getText().toString());
        // A text from Bob redraws the list; the group's row keeps its time.
        EngineStandIn.fromPeer(BOB, 1035, "im-b29", "", ALICE, "hi", "", "");
        waitFor("Bob's row", () -> chatRow("Bob") != null);
        assertEquals(AppUtils.formatChatTime(group("Lunch club").createdAt, false),
                ((TextView) chatRow("Lunch club").findViewById(R.id.chliTvDateTime)).getText().toString());
    }

    private static ChatHelper.GroupInfo group(String name) {
        for (ChatHelper.GroupInfo group : AppController.getInstance().getGroupsCopy()) {
            if (name.equals(group.groupName)) {
                return group;
            }
        }
        return null;
    }
}
