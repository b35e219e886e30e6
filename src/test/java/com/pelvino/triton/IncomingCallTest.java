/*
 * Raises three incoming calls through EngineStandIn and handles each from the call view's buttons:
 * a video call is answered, a voice call is rejected and a conference is joined. After each one
 * the test checks the status text, the state or participants of the shown call, and that no
 * notification with an Accept action is left. The private ringing() helper reads the posted
 * notifications through Robolectric's NotificationManager shadow.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvino.tritonsdk.EngineStandIn;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Bob's video call rings in the call view as a video call and is answered with video; Carol's
 * call is rejected; Bob's conference rings as a conference and is joined, listing Bob and Alice.
 * Each time the ringing notification goes once the call is answered or rejected.
 */
public class IncomingCallTest extends CallTestBase {

    @Test
    public void incomingCallIsAnsweredAndAnotherRejected() {
        signInForCalls();
        // With true here and false for Carol below, the expected statuses differ: "would like a
        // video call with you" for this call and "incoming call" for hers.
        String fromBob = EngineStandIn.peerCall(BOB, true);
        waitFor("Bob's video call ringing", () -> CallViewFragment.isCallActive(fromBob) && status().equals("would like a video call with you"));
        notificationAction("Accept");

        pause();
        main.findViewById(R.id.callvfIvAccept).performClick();
        waitFor("Bob's call connected", () -> status().equals("connected"));
        assertEquals(ChatHelper.CallState.Connected, shownCall().state);
        assertTrue(shownCall().isVideo());
        waitFor("the ringing notification gone", () -> !ringing());

        pause();
        main.findViewById(R.id.callvfIvHangup).performClick();
        waitFor("Bob's call ended", () -> !CallViewFragment.isCallActive(""));

        String fromCarol = EngineStandIn.peerCall(CAROL, false);
        waitFor("Carol's call ringing", () -> CallViewFragment.isCallActive(fromCarol) && status().equals("incoming call"));
        notificationAction("Accept");
        pause();
        main.findViewById(R.id.callvfIvReject).performClick();
        // The rejection is checked on both sides: the app no longer finds the call, and the next
        // line asks the engine whether it still knows the call id.
        waitFor("Carol's call gone", () -> !CallViewFragment.isCallActive("") && AppController.getInstance().findCall(fromCarol, null) == null);
        assertEquals(false, EngineStandIn.callKnown(fromCarol));
        waitFor("the ringing notification gone", () -> !ringing());

        String conference = EngineStandIn.peerConference(BOB, false, CAROL);
        waitFor("Bob's conference ringing", () -> CallViewFragment.isCallActive(conference) && shownCall().isConference);
        notificationAction("Accept");
        pause();
        main.findViewById(R.id.callvfIvAccept).performClick();
        waitFor("the conference joined", () -> status().equals("connected"));
        // containsAll only requires Bob and Alice, so other listed parties such as Carol do not
        // fail the check.
        waitFor("its parties listed, its host too", () -> shownCall().participants != null
                && shownCall().participants.stream().map(p -> p.id).collect(Collectors.toList()).containsAll(Arrays.asList(BOB, ALICE)));
        waitFor("the ringing notification gone", () -> !ringing());
    }

    /** Whether a notification with Accept (a ringing call's) is up. */
    private static boolean ringing() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications without actions are skipped by the null check, and contentEquals compares
        // the CharSequence title with "Accept" by content.
        return shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> n.actions != null && Arrays.stream(n.actions).anyMatch(a -> "Accept".contentEquals(a.title)));
    }
}
