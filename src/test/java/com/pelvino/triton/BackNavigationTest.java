/*
 * Drives one signed-in session through each screen reachable from the chat list and presses Back
 * on each, checking every time that the screen it came from shows again. The back and backToChats
 * helpers press Back and then wait for a condition; backToChats also requires the tab bar to be
 * visible. The steps share state and run in order: Bob's incoming message at the start gives the
 * chat row that the later long-press steps use. Server notices arrive as push messages through the
 * app's messaging service, with their payload Base64 encoded at two levels.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvino.triton.fcm.MyFirebaseMessagingService;
import com.pelvino.tritonsdk.EngineStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Back leaves each screen Alice opens from the chat list, to where she came from, with the
 * tab bar back: starred messages, a message's info, a contact's profile, archived chats, the
 * notifications inbox and an open notice, recordings and a recording's page, the meetings, voicemails, the
 * out-of-date screen.
 */
public class BackNavigationTest extends ChatTestBase {

    @Test
    public void backLeavesEachScreen() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1035, "im-back", "", ALICE, "back to me", "", "");
        waitFor("Bob's chat", () -> chatRow("Bob") != null);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_starredMessages));
        waitFor("the starred messages", StarredMessagesFragment::isShowing);
        backToChats();

        openChat(BOB);
        typeAndSend("on my way");
        waitFor("Alice's message", () -> bubble("on my way") != null);
        // The info action needs a message, so Alice first sends one and long-presses her own
        // bubble; Back from the info goes to the chat, and a second Back goes to the list.
        longPress(messageList(), bubble("on my way"));
        chooseAction(ChatViewController.getInstance(), R.id.action_info);
        waitFor("the message's info", ChatInfoFragment::isActive);
        back("the chat", ChatViewController::isChatActive);
        backToChats();

        waitFor("Bob's chat", () -> chatRow("Bob") != null);
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Bob"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_view_contact);
        // The view-contact action starts a separate BuddyProfileActivity, which the test builds
        // from the intent the app started; its Back must bring MainActivity's chat list back with
        // the tabs.
        Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get().onBackPressed();
        waitFor("the chat list with its tabs", () -> ChatsFragment.isActive() && main.findViewById(R.id.cmTabLlTabs).getVisibility() == View.VISIBLE);

        waitFor("Bob's chat", () -> chatRow("Bob") != null);
        longPress(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Bob"));
        chooseAction(ChatsFragment.getInstance(), R.id.action_chats_archive);
        // Archiving Bob's only chat replaces his row with the Archive(1) row, which is then tapped
        // to open the archived chats.
        waitFor("the archive row", () -> chatRow("Archive(1)") != null);
        tap(main.findViewById(R.id.chatsfRvChatHistories), chatRow("Archive(1)"));
        waitFor("the archived chats", ArchivedChatsFragment::isCurrentVisible);
        backToChats();

        // Back on an open notice goes to the inbox's list, where Delete acts on every notice again.
        notice("notice-1", "Maintenance tonight");
        notice("notice-2", "Maintenance done");
        shadowOf(main).clickMenuItem(R.id.action_server_notifications);
        waitFor("the inbox", ServerNotificationFragment::isShowing);
        RecyclerView notices = main.findViewById(R.id.snfRvServerNotification);
        // Without a layout pass the list has no view holders, so
        // findViewHolderForAdapterPosition(0) would return null; measuring and laying it out at
        // 480 by 800 creates them.
        notices.measure(0, 0);
        notices.layout(0, 0, 480, 800);
        notices.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the open notice", () -> main.findViewById(R.id.snfSvDetailLayout).getVisibility() == View.VISIBLE);
        back("the inbox's list", () -> notices.getVisibility() == View.VISIBLE);
        shadowOf(main).clickMenuItem(R.id.action_conf_unmute_all);
        // Deleting both notices from the list must empty the controller's store of server
        // notifications.
        assertTrue(AppController.getInstance().getServerNotifications().isEmpty());
        backToChats();

        shadowOf(main).clickMenuItem(R.id.action_sync_contacts);
        // In this menu the item with this id opens the recordings; the refresh item below then
        // loads them, and the test expects exactly one row.
        waitFor("the recordings", RecordingsFragment::isBackHandled);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        RecyclerView recordings = main.findViewById(R.id.recordingsfRvRecordings);
        waitFor("the recording", () -> recordings.getAdapter() != null && recordings.getChildCount() == 1);
        recordings.getChildAt(0).findViewById(R.id.rliTvViewRecord).performClick();
        // A recording's page hides the list (GONE) instead of leaving the screen, so Back is
        // expected to show the list again.
        waitFor("the recording's page", () -> recordings.getVisibility() == View.GONE);
        back("the recordings list", () -> recordings.getVisibility() == View.VISIBLE);
        backToChats();

        shadowOf(main).clickMenuItem(R.id.action_meetings_list);
        waitFor("the meetings", () -> MainActivity.currentScreen == ChatHelper.ScreenType.Meetings);
        backToChats();

        main.findViewById(R.id.abmFabVoiceMail).performClick();
        waitFor("the voicemails", VisualVoiceMailFragment::isActive);
        backToChats();

        // With the minimum client version raised to 16, dropping and restoring the network brings
        // the app to the out-of-date screen; Back from it must still reach the chats.
        EngineStandIn.minClientVersion(16);
        EngineStandIn.network(false);
        EngineStandIn.network(true);
        waitFor("the out-of-date screen", () -> MainActivity.currentScreen == ChatHelper.ScreenType.AppOutOfDate);
        backToChats();
    }

    /**
     * Fails through waitFor, with to in the message, when shown stays false.
     */
    private void back(String to, BooleanSupplier shown) {
        main.onBackPressed();
        waitFor(to, shown);
    }

    private void backToChats() {
        back("the chat list with its tabs", () -> ChatsFragment.isActive() && main.findViewById(R.id.cmTabLlTabs).getVisibility() == View.VISIBLE);
    }

    /**
     * The id goes in callid and the display name and text are Base64 encoded inside the XML; the
     * whole XML is encoded again under the message data key, then the looper runs so the app
     * stores the notice.
     */
    private static void notice(String id, String text) {
        String xml = "<fcm><type>servernotify</type><callid>" + id + "</callid><from>admin@acme.example</from><fromdisp>"
                + b64("Admin") + "</fromdisp><msg>" + b64(text) + "</msg></fcm>";
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("triton@fcm").addData("message", b64(xml)).build());
        idle(100);
    }

    private static String b64(String text) {
        // NO_WRAP keeps line breaks out of the encoded values placed in the XML and the data
        // field.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }
}
