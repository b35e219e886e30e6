package com.pelvino.triton;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** E1: from the Conference tab Alice starts an audio conference with Bob and Carol. */
public class ConferenceTest extends CallTestBase {

    @Test
    public void conferenceWithTwoContactsConnects() {
        signInForCalls();
        main.findViewById(R.id.cmTabTvConference).performClick();
        waitFor("the Conference tab", CallsFragment::isShowing);
        ListView actions = main.findViewById(R.id.callsfLvCalls);
        int start = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if ("audio".equals(((ChatHelper.CallLogEntry) actions.getAdapter().getItem(i)).getShortcutKey(true))) {
                start = i;
            }
        }
        actions.performItemClick(null, start, start);
        pick(BOB, CAROL);
        main.findViewById(R.id.cpfIbOK).performClick();

        waitFor("the conference connected", () -> CallViewFragment.isCallActive("") && status().equals("connected"));
        ChatHelper.CallInfo conference = shownCall();
        assertTrue(conference.isConference);
        assertTrue(EngineStandIn.callKnown(conference.callId));
        List<String> parties = new ArrayList<>();
        for (ChatHelper.ParticipantEntry party : conference.participants) {
            parties.add(party.id);
        }
        assertTrue(parties.toString(), parties.containsAll(Arrays.asList(BOB, CAROL)));
    }
}
