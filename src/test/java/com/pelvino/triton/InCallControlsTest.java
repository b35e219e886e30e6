package com.pelvino.triton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * In a call with Bob, mute and hold go to the engine and back off again; video added from
 * More Options makes it a video call; Bob's hold shows as remote hold.
 */
public class InCallControlsTest extends CallTestBase {

    @Test
    public void muteHoldAndVideoReachTheEngine() {
        signInForCalls();
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("the call connected", () -> status().equals("connected"));

        pause();
        option("mute");
        assertTrue(shownCall().isMuted);
        pause();
        main.findViewById(R.id.callvfIvHold).performClick();
        waitFor("the call on hold", () -> shownCall().onHold);

        pause();
        main.findViewById(R.id.callvfIvHold).performClick();
        waitFor("the call taken off hold", () -> !shownCall().onHold);
        pause();
        option("mute");
        assertFalse(shownCall().isMuted);

        EngineStandIn.peerCallAction(shownCall().callId, "hold");
        waitFor("Bob's hold shown", () -> status().equals("remote hold"));
        EngineStandIn.peerCallAction(shownCall().callId, "unhold");
        waitFor("Bob's hold over", () -> status().equals("connected"));

        pause();
        moreOption("Add video");
        waitFor("the call with video", () -> shownCall().isVideo());
    }
}
