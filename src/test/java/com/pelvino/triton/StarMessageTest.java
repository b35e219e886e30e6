package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.tritonsdk.EngineStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Alice stars a message of Bob's from its long-press menu; the bubble shows the star, and the
 * Chats menu's "Starred Messages" lists it, and Bob's profile counts it. Her own text, edited to a
 * long one and starred, is listed as its text (it is stored compressed) with the time she sent it, and
 * counted too. The rows are titled "Bob > You" and "You > Bob", and a message of Bob's in a group
 * "Bob > Project team".
 */
public class StarMessageTest extends ChatTestBase {

    static final String EDITED = "see the report in the shared folder, the figures are on page three";

    @Test
    public void starredMessageIsMarkedAndListed() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-b4", "", ALICE, "the report is ready", "", "");
        openChat(BOB);
        waitFor("Bob's message", () -> bubble("the report is ready") != null);

        longPress(messageList(), bubble("the report is ready"));
        chooseAction(ChatViewController.getInstance(), R.id.action_star);
        waitFor("the star", () -> bubble("the report is ready").findViewById(R.id.cviIvMsgStar).getVisibility() == View.VISIBLE);
        // Alice's own text, edited to a long one (stored compressed), starred too
        long sent = System.currentTimeMillis();
        typeAndSend("see the report");
        waitFor("her text sent", () -> bubble("see the report") != null && isTick(stateIcon(bubble("see the report"))));
        longPress(messageList(), bubble("see the report"));
        chooseAction(ChatViewController.getInstance(), R.id.action_edit);
        typeAndSend(EDITED);
        waitFor("her text edited", () -> bubble(EDITED) != null);
        longPress(messageList(), bubble(EDITED));
        chooseAction(ChatViewController.getInstance(), R.id.action_star);
        waitFor("its star", () -> bubble(EDITED).findViewById(R.id.cviIvMsgStar).getVisibility() == View.VISIBLE);

        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
        // a message of Bob's in Project team, starred too
        EngineStandIn.fromPeer(BOB, 1089, "im-b4g", "101", "hello team", "", "");
        openChat(AppController.toGroupKey("101"));
        waitFor("the group's message", () -> bubble("hello team") != null);
        longPress(messageList(), bubble("hello team"));
        chooseAction(ChatViewController.getInstance(), R.id.action_star);
        waitFor("its star", () -> bubble("hello team").findViewById(R.id.cviIvMsgStar).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        waitFor("the chat list", ChatsFragment::isActive);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_starredMessages));
        waitFor("the starred messages", StarredMessagesFragment::isShowing);
        RecyclerView starred = main.findViewById(R.id.smfRvStarMsgs);
        waitFor("the starred messages listed", () -> rowWithText(starred, R.id.cviRlTvMsg, "the report is ready") != null
                && rowWithText(starred, R.id.cviRlTvMsg, EDITED) != null);
        // her own text's row shows the minute she sent it (the SDK's clock may be some seconds off the test's)
        assertTrue(Arrays.asList(AppUtils.formatTime(sent - 60000), AppUtils.formatTime(sent), AppUtils.formatTime(sent + 60000))
                .contains(((TextView) rowWithText(starred, R.id.cviRlTvMsg, EDITED).findViewById(R.id.cviRlTvTime)).getText().toString()));

        // each row's title names the chat partner
        assertEquals("Bob > You", ((TextView) rowWithText(starred, R.id.cviRlTvMsg, "the report is ready").findViewById(R.id.cviTvDisplayName)).getText().toString());
        assertEquals("You > Bob", ((TextView) rowWithText(starred, R.id.cviRlTvMsg, EDITED).findViewById(R.id.cviTvDisplayName)).getText().toString());
        assertEquals("Bob > Project team", ((TextView) rowWithText(starred, R.id.cviRlTvMsg, "hello team").findViewById(R.id.cviTvDisplayName)).getText().toString());

        main.showScreen(ChatHelper.ScreenType.BuddyProfile, AppController.getInstance().findContact(BOB));
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get();
        waitFor("Bob's profile counting the starred messages", () -> "2".contentEquals(((TextView) profile.findViewById(R.id.bpfTvStarredMsgCount)).getText()));
    }
}
