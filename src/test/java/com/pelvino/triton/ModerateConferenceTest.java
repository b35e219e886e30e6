package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

/** E2: the conference's party list shows Bob and Carol, and its menu lets Alice leave. */
public class ModerateConferenceTest extends CallTestBase {

    @Test
    public void partyListListsThePartiesAndLeaves() {
        signInForCalls();
        ChatHelper.CallInfo conference = startConference(BOB, CAROL);

        pause();
        main.findViewById(R.id.callvfTvDisplayName).performClick();
        waitFor("the party list", () -> ConferencePartyListFragment.isConferenceActive(null));
        ListView parties = main.findViewById(R.id.cplfListView);
        waitFor("the parties", () -> parties.getAdapter() != null && parties.getAdapter().getCount() == 2);

        shadowOf(main).clickMenuItem(R.id.action_chat_more_menu);
        menuEntry("Leave");
        waitFor("the conference left", () -> AppController.getInstance().findCall(conference.callId, null) == null);
        assertEquals(0, AppController.getInstance().getActiveCallIds().size());
    }
}
