/*
 * Drives merging and adding parties through the call view and the active sessions list, using call
 * ids returned by EngineStandIn or read from CallViewFragment. The test checks app state through
 * shownCall, joined and AppController's active call ids, and checks the engine side through
 * EngineStandIn.callKnown. Each phase depends on the one before: the conference from the merge is
 * hung up before the add-participant phase, and that conference is still running when Dave's
 * conference rings.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Alice, in a call with Bob, answers Carol and merges the two calls into a conference; in a
 * call with Bob she adds Carol, which makes the call a conference. Each time the parties join the
 * conference and the calls it took in end. Joined to Dave's conference too, her active sessions,
 * opened twice, name it "Dave's Conference" and the call keeps its name. Back from the sessions
 * returns to where they were opened: the call view, or Chats.
 */
public class MergeCallsTest extends CallTestBase {

    @Test
    public void callsAreMergedOrJoinedIntoAConference() {
        signInForCalls();
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("Bob's call connected", () -> status().equals("connected"));
        // Kept to pick Bob's row in the sessions list later, after Carol's call becomes the one
        // shown.
        String withBob = CallViewFragment.getCurrentCallId();

        String fromCarol = EngineStandIn.peerCall(CAROL, false);
        waitFor("Carol's call ringing", () -> CallViewFragment.isCallActive(fromCarol) && status().equals("incoming call"));
        pause();
        main.findViewById(R.id.callvfIvAccept).performClick();
        waitFor("Carol's call connected", () -> status().equals("connected"));

        pause();
        // The first opening only checks that Back returns to Carol's call; the second does the
        // merge.
        moreOption("Merge Calls");
        waitFor("the sessions to merge", ActiveSessionsFragment::isActive);
        main.onBackPressed();
        waitFor("back on the call view", () -> CallViewFragment.isCallActive(fromCarol));
        pause();
        moreOption("Merge Calls");
        waitFor("the sessions to merge", ActiveSessionsFragment::isActive);
        ListView sessions = main.findViewById(R.id.asfLvActiveSessions);
        // One row for each live call, Bob's and Carol's.
        waitFor("both calls listed", () -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 2);
        // Only the row whose callId is Bob's is clicked, choosing it to merge with the call on
        // screen.
        for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
            if (withBob.equals(((ChatHelper.CallInfo) sessions.getAdapter().getItem(i)).callId)) {
                sessions.performItemClick(null, i, i);
            }
        }
        // This menu item confirms the merge.
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);

        waitFor("the merged conference", () -> CallViewFragment.isCallActive("") && shownCall() != null && shownCall().isConference);
        assertTrue(EngineStandIn.callKnown(shownCall().callId));
        // A single active call left means the conference replaced both calls.
        waitFor("Bob and Carol joined, their calls ended", () -> joined().containsAll(Arrays.asList(BOB, CAROL))
                && AppController.getInstance().getActiveCallIds().size() == 1);
        // The engine no longer knows either original call.
        assertFalse(EngineStandIn.callKnown(withBob) || EngineStandIn.callKnown(fromCarol));
        pause();
        option("hang");
        waitFor("the conference left", () -> !CallViewFragment.isCallActive(""));

        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("Bob's call connected", () -> status().equals("connected"));
        String callWithBob = CallViewFragment.getCurrentCallId();

        pause();
        // Unlike the merge, adding Carol turns Bob's call itself into the conference.
        moreOption("Add Participant");
        pick(CAROL);
        main.findViewById(R.id.cpfIbOK).performClick();

        waitFor("the conference", () -> CallViewFragment.isCallActive("") && shownCall() != null && shownCall().isConference);
        waitFor("Bob and Carol joined, the call with Bob ended", () -> joined().containsAll(Arrays.asList(BOB, CAROL))
                && AppController.getInstance().getActiveCallIds().size() == 1);
        assertFalse(EngineStandIn.callKnown(callWithBob));

        String fromDave = EngineStandIn.peerConference(DAVE, false, CAROL);
        waitFor("Dave's conference ringing", () -> CallViewFragment.isCallActive(fromDave) && status().equals("incoming call"));
        pause();
        main.findViewById(R.id.callvfIvAccept).performClick();
        waitFor("Dave's conference connected", () -> status().equals("connected"));
        // Each round goes Back from the call view and reopens the sessions from the holder, so the
        // names below are checked after a reopening.
        for (int round = 0; round < 2; round++) {
            main.onBackPressed();
            main.findViewById(R.id.cmRlActiveSessionHolder).performClick();
            waitFor("the active sessions", ActiveSessionsFragment::isActive);
        }
        ListView rows = main.findViewById(R.id.asfLvActiveSessions);
        int dave = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Keeps the index of the last row holding Dave's call; it stays -1 when no row
            // matches.
            dave = fromDave.equals(((ChatHelper.CallInfo) rows.getAdapter().getItem(i)).callId) ? i : dave;
        }
        assertEquals("Dave's Conference", ((TextView) rows.getAdapter().getView(dave, null, rows).findViewById(R.id.callirTvDisplayName)).getText().toString());
        // Only the sessions row gets the conference wording; the call keeps Dave's own name.
        assertEquals("Dave", AppController.getInstance().findCall(fromDave, null).displayName);
        main.onBackPressed();
        waitFor("back on Chats, where the sessions were opened", () -> MainActivity.isCurrentScreen(ChatHelper.ScreenType.Chats));
    }

    /** The parties that joined the conference on the call view. */
    private static List<String> joined() {
        // Only parties whose status is exactly "joined" count; invited, rejected or removed
        // parties are left out.
        List<String> parties = new ArrayList<>();
        for (ChatHelper.ParticipantEntry party : shownCall().participants) {
            if ("joined".equals(party.status)) {
                parties.add(party.id);
            }
        }
        return parties;
    }
}
