package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * In Alice's conference with Bob, Bob presents his screen: the screen-share view opens, Alice
 * rejects it, then joins it from the call's Screen share and follows his screen's page; when he
 * stops, the view closes back to the call.
 */
public class FollowScreenShareTest extends CallTestBase {

    @Test
    public void presentedScreenIsFollowedUntilItStops() {
        signInForCalls();
        ChatHelper.CallInfo conference = startConference(BOB);

        EngineStandIn.peerShare(conference.callId, BOB, true);
        waitFor("the screen-share view", () -> ScreenShareFragment.isSessionActive(conference.callId));
        assertEquals("Incoming screen share", ((TextView) main.findViewById(R.id.ssfTvStatus)).getText().toString());
        assertEquals("Bob", ((TextView) main.findViewById(R.id.ssfTvDisplayName)).getText().toString());
        pause();
        main.findViewById(R.id.ssfIvReject).performClick();
        waitFor("the call view again", () -> CallViewFragment.isCallActive(conference.callId));

        // The rejected share is still offered: Screen share joins it, and again opens it.
        pause();
        moreOption("Screen share");
        waitFor("the share joined", () -> conference.screenShareState == ChatHelper.CallState.Connecting);
        pause();
        moreOption("Screen share");
        waitFor("Bob's screen", () -> main.findViewById(R.id.ssfWvScreenShare) != null
                && String.valueOf(shadowOf((WebView) main.findViewById(R.id.ssfWvScreenShare)).getLastLoadedUrl()).contains("presenter=" + BOB));
        assertEquals("Bob", ((TextView) main.findViewById(R.id.ssfTvDisplayName)).getText().toString());

        EngineStandIn.peerShare(conference.callId, BOB, false);
        waitFor("the view closed", () -> !ScreenShareFragment.isSessionActive(null) && CallViewFragment.isCallActive(conference.callId));
    }
}
