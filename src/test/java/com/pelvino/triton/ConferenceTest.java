package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** From the Conference tab Alice starts an audio conference with Bob and Carol; the call view names her as its host. */
public class ConferenceTest extends CallTestBase {

    @Test
    public void conferenceWithTwoContactsConnects() {
        signInForCalls();
        ChatHelper.CallInfo conference = startConference(BOB, CAROL);

        assertTrue(conference.isConference);
        assertEquals("alice's Conference", ((TextView) main.findViewById(R.id.callvfTvDisplayName)).getText().toString());
        assertTrue(EngineStandIn.callKnown(conference.callId));
        List<String> parties = new ArrayList<>();
        for (ChatHelper.ParticipantEntry party : conference.participants) {
            parties.add(party.id);
        }
        assertTrue(parties.toString(), parties.containsAll(Arrays.asList(BOB, CAROL)));
    }
}
