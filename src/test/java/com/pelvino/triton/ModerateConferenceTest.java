package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/**
 * E2: Alice hosts her meeting with Bob and Carol; from the party list she mutes Bob, removes
 * Carol and adds Dave from its menu, and the list shows each as the server answers.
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
        tap(parties, CAROL);
        menuEntry("Remove");
        waitFor("Carol removed", () -> "removed".equals(party(parties, CAROL).status));

        pause();
        shadowOf(main).clickMenuItem(R.id.action_chat_more_menu);
        menuEntry("Add Participant");
        pick(DAVE);
        main.findViewById(R.id.cpfIbOK).performClick();
        waitFor("Dave invited (he is busy)", () -> shownCall().participants.stream().anyMatch(p -> p.id.equals(DAVE) && p.status.equals("rejected")));
    }

    private static ChatHelper.ParticipantEntry party(ListView parties, String user) {
        for (int i = 0; parties.getAdapter() != null && i < parties.getAdapter().getCount(); i++) {
            if (user.equals(((ChatHelper.ParticipantEntry) parties.getAdapter().getItem(i)).id)) {
                return (ChatHelper.ParticipantEntry) parties.getAdapter().getItem(i);
            }
        }
        return null;
    }

    private static void tap(ListView parties, String user) {
        for (int i = 0; i < parties.getAdapter().getCount(); i++) {
            if (user.equals(((ChatHelper.ParticipantEntry) parties.getAdapter().getItem(i)).id)) {
                parties.performItemClick(null, i, i);
            }
        }
    }
}
