package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/** D3: Bob's call rings in the call view and is answered; Carol's call is rejected. */
public class IncomingCallTest extends CallTestBase {

    @Test
    public void incomingCallIsAnsweredAndAnotherRejected() {
        signInForCalls();
        String fromBob = EngineStandIn.peerCall(BOB, false);
        waitFor("Bob's call ringing", () -> CallViewFragment.isCallActive(fromBob) && status().equals("incoming call"));

        pause();
        main.findViewById(R.id.callvfIvAccept).performClick();
        waitFor("Bob's call connected", () -> status().equals("connected"));
        assertEquals(ChatHelper.CallState.Connected, shownCall().state);

        pause();
        option("hang");
        waitFor("Bob's call ended", () -> !CallViewFragment.isCallActive(""));

        String fromCarol = EngineStandIn.peerCall(CAROL, false);
        waitFor("Carol's call ringing", () -> CallViewFragment.isCallActive(fromCarol) && status().equals("incoming call"));
        pause();
        main.findViewById(R.id.callvfIvReject).performClick();
        waitFor("Carol's call gone", () -> !CallViewFragment.isCallActive("") && AppController.getInstance().findCall(fromCarol, null) == null);
        assertEquals(false, EngineStandIn.callKnown(fromCarol));
    }
}
