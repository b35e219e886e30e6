package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * E5: in Alice's conference with Bob, Bob presents his screen: the screen-share view opens, Alice
 * accepts and follows his screen's page; when he stops, the view closes back to the call.
 */
public class FollowScreenShareTest extends CallTestBase {

    @Test
    public void presentedScreenIsFollowedUntilItStops() {
        signInForCalls();
        ChatHelper.CallInfo conference = startConference(BOB);

        EngineStandIn.peerShare(conference.callId, BOB, true);
        waitFor("the screen-share view", () -> ScreenShareFragment.isSessionActive(conference.callId));
        assertEquals("Incoming screen share", ((TextView) main.findViewById(R.id.ssfTvStatus)).getText().toString());
        pause();
        main.findViewById(R.id.ssfIvAccept).performClick();
        WebView screen = main.findViewById(R.id.ssfWvScreenShare);
        waitFor("Bob's screen", () -> String.valueOf(shadowOf(screen).getLastLoadedUrl()).contains("presenter=" + BOB));

        EngineStandIn.peerShare(conference.callId, BOB, false);
        waitFor("the view closed", () -> !ScreenShareFragment.isSessionActive(null) && CallViewFragment.isCallActive(conference.callId));
    }
}
