package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * Alice hosts her meeting with Bob and Carol; from the party list she mutes Bob, removes
 * Carol and adds Dave from its menu, and the list shows each as the server answers (Bob's row the
 * host's mute, Carol's her own after she mutes herself); what Bob
 * asks of the meeting (spotlight, lecture mode, muting her, layout, her role) reaches her call.
 * Back from the party list returns to the call, and after Leave to the meetings.
 */
public class ModerateConferenceTest extends CallTestBase {

    @Test
    public void hostMutesRemovesAndAddsParties() {
        signInForCalls();
        ScheduleMeetingTest.openMeetings(main);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        waitFor("her meeting in the list (the earliest, last)", () -> {
            RecyclerView meetings = main.findViewById(R.id.mldRvRequestList);
            if (meetings != null && meetings.getAdapter() != null) {
                meetings.scrollToPosition(meetings.getAdapter().getItemCount() - 1);
            }
            return GroupMembersTest.find(main.findViewById(R.id.meetingsfLlListHolder), "Standup") != null;
        });
        View row = GroupMembersTest.find(main.findViewById(R.id.meetingsfLlListHolder), "Standup");
        while (row.findViewById(R.id.mliTvJoinMeeting) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.mliTvJoinMeeting).performClick();
        waitFor("the meeting connected", () -> CallViewFragment.isCallActive("m-200") && status().equals("connected"));

        pause();
        main.findViewById(R.id.callvfTvDisplayName).performClick();
        waitFor("the party list", () -> ConferencePartyListFragment.isConferenceActive("m-200"));
        ListView parties = main.findViewById(R.id.cplfListView);
        waitFor("Bob and Carol joined", () -> party(parties, BOB) != null && party(parties, CAROL) != null
                && "joined".equals(party(parties, BOB).status) && "joined".equals(party(parties, CAROL).status));

        tap(parties, BOB);
        menuEntry("Mute");
        waitFor("Bob muted", () -> party(parties, BOB).isMuted);
        EngineStandIn.fromPeer(CAROL, 2373, "m-200", "k", "<m><selfmute><mode>on</mode></selfmute></m>");
        waitFor("Bob's row shows the host's mute, Carol's her own", () -> audioIcon(parties, BOB) == R.drawable.remote_mute
                && audioIcon(parties, CAROL) == R.drawable.audio_call_muted_icon);
        tap(parties, CAROL);
        menuEntry("Remove");
        waitFor("Carol removed", () -> "removed".equals(party(parties, CAROL).status));
        main.onBackPressed();
        waitFor("back to the call", () -> CallViewFragment.isCallActive("m-200"));
        pause();
        main.findViewById(R.id.callvfTvDisplayName).performClick();
        waitFor("the party list again", () -> ConferencePartyListFragment.isConferenceActive("m-200"));

        pause();
        shadowOf(main).clickMenuItem(R.id.action_chat_more_menu);
        menuEntry("Add Participant");
        pick(DAVE);
        main.findViewById(R.id.cpfIbOK).performClick();
        waitFor("Dave invited (he is busy)", () -> shownCall().participants.stream().anyMatch(p -> p.id.equals(DAVE) && p.status.equals("rejected")));

        // What Bob's client asks of the meeting reaches Alice's: spotlight, lecture mode, her mute, the layout, her role.
        EngineStandIn.fromPeer(BOB, 1077, "m-200", "spotlight", BOB);
        EngineStandIn.fromPeer(BOB, 2373, "m-200", "k", "<m><conflecture><lecturemode>on</lecturemode></conflecture></m>");
        EngineStandIn.fromPeer(BOB, 1077, "m-200", "mute", ALICE);
        EngineStandIn.fromPeer(BOB, 2373, "m-200", "k", "<m><changelayout><layout>GRID</layout></changelayout></m>");
        waitFor("Bob spotlighted, lecture mode on, Alice muted by him, the grid layout", () -> BOB.equals(shownCall().pinnedParty)
                && shownCall().lectureMode && shownCall().getLocalParticipant() != null && shownCall().getLocalParticipant().mutedByHost
                && shownCall().getLocalParticipant().isMuted && ChatHelper.VideoLayout.keyFromLabel(shownCall().layoutInfo.layout).equals("grid"));
        EngineStandIn.fromPeer(BOB, 2373, "m-200", "k", "<m><changerole><userid>" + ALICE + "</userid><moderator>false</moderator></changerole></m>");
        waitFor("Alice no longer moderates", () -> !shownCall().isOwnerMode);

        // After Leave the party list stays; Back leads where the ended call leads, to the meetings.
        shadowOf(main).clickMenuItem(R.id.action_chat_more_menu);
        menuEntry("Leave");
        waitFor("the meeting left", () -> AppController.getInstance().findCall("m-200", null) == null);
        main.onBackPressed();
        waitFor("the meetings", () -> MainActivity.currentScreen == ChatHelper.ScreenType.Meetings);
    }

    private static ChatHelper.ParticipantEntry party(ListView parties, String user) {
        for (int i = 0; parties.getAdapter() != null && i < parties.getAdapter().getCount(); i++) {
            if (user.equals(((ChatHelper.ParticipantEntry) parties.getAdapter().getItem(i)).id)) {
                return (ChatHelper.ParticipantEntry) parties.getAdapter().getItem(i);
            }
        }
        return null;
    }

    /** The audio icon a party's row shows (0: none). */
    private static int audioIcon(ListView parties, String user) {
        for (int i = 0; i < parties.getChildCount(); i++) {
            Object item = parties.getItemAtPosition(parties.getPositionForView(parties.getChildAt(i)));
            ImageView audio = parties.getChildAt(i).findViewById(R.id.cpliIvAudio);
            if (item instanceof ChatHelper.ParticipantEntry && user.equals(((ChatHelper.ParticipantEntry) item).id) && audio.getVisibility() == View.VISIBLE) {
                return shadowOf(audio.getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    private static void tap(ListView parties, String user) {
        for (int i = 0; i < parties.getAdapter().getCount(); i++) {
            if (user.equals(((ChatHelper.ParticipantEntry) parties.getAdapter().getItem(i)).id)) {
                parties.performItemClick(null, i, i);
            }
        }
    }
}
