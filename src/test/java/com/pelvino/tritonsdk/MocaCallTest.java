/*
 * Tests calls and conferences end to end through Moca, using EngineTestBase for sign-in, the
 * accounts BOB, CAROL, DAVE and ALICE, and the await and waitFor helpers. A test calls a Moca
 * method, checks that it returns OK at once, and then awaits the named callback for the session
 * id, whose arguments it inspects. SessionRegistry.openChannel shows the lifecycle: a connected
 * session has an active channel, and after an end, reject, leave or transfer it returns null.
 * EngineStandIn.peerCall, peerConference and peerCallAction drive the remote side. The last three
 * tests exercise AspectTextureView, MocaAudioPlayerImpl and CameraPreview directly under
 * Robolectric.
 */
package com.pelvino.tritonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Calls and conferences as the app places and answers them (CallHelper, CallViewFragment,
 * MainActivity), with the engine stand-in's peers at the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaCallTest extends EngineTestBase {

    private static final MOCA_STATUS_CODE OK = MOCA_STATUS_CODE.MOCA_STATUS_OK;

    @Test
    public void callRingsIsAnsweredHeldAndHungUp() {
        Moca moca = signedIn();
        // callStart writes the new call's id into this buffer, and every later call and await uses
        // that id.
        StringBuffer id = new StringBuffer();

        assertEquals(OK, moca.callStart(BOB, id, false, "normal"));

        String callId = id.toString();
        // The call is expected to report retrying and then connected before it is held.
        await("onReceivedCallRetrying", callId);
        await("onReceivedCallConnected", callId);
        // While connected, the registry holds an active channel for the call id.
        assertTrue(SessionRegistry.openChannel(callId).isActive());
        assertEquals(OK, moca.callHold(callId));
        await("onReceivedHold", callId);
        assertEquals(OK, moca.callEnd(callId));
        await("onReceivedCallEnd", callId);
        // Once the end is reported, the registry no longer returns a channel for the id.
        assertNull(SessionRegistry.openChannel(callId));
    }

    @Test
    public void busyPeerTurnsTheCallDownAnUnknownAddressFailsAndAPhoneNumberAnswers() {
        Moca moca = signedIn();
        StringBuffer busy = new StringBuffer();
        StringBuffer unknown = new StringBuffer();
        StringBuffer phone = new StringBuffer();

        // callStart returns OK even though DAVE turns the call down; the refusal only arrives
        // later as onReceivedCallReject.
        assertEquals(OK, moca.callStart(DAVE, busy, false, "normal"));
        await("onReceivedCallReject", busy.toString());
        assertEquals(OK, moca.callStart("nobody@acme.example", unknown, false, "normal"));

        // An unknown address is also accepted synchronously, and the failure reason "notfound"
        // comes as the second callback argument.
        assertEquals("notfound", await("onReceivedCallFailed", unknown.toString())[1]);
        assertNull(SessionRegistry.openChannel(busy.toString()));
        // A phone number is placed with the "pstncall" mode instead of "normal", and it connects.
        assertEquals(OK, moca.callStart("+15550100", phone, false, "pstncall"));
        await("onReceivedCallConnected", phone.toString());
    }

    @Test
    public void incomingCallIsRejectedAndTheNextAnsweredUntilThePeerHangsUp() {
        Moca moca = signedIn();
        // peerCall returns the id of the incoming call, and the request callback carries the
        // caller at index 1 and the boolean passed to peerCall at index 2.
        String first = EngineStandIn.peerCall(BOB, true);
        Object[] request = await("onReceivedCallRequest", first);
        assertEquals(BOB, request[1]);
        assertEquals(true, request[2]);

        // Rejecting removes the channel immediately, because it is checked without awaiting any
        // callback.
        assertEquals(OK, moca.callReject(first));
        assertNull(SessionRegistry.openChannel(first));

        String second = EngineStandIn.peerCall(CAROL, false);
        await("onReceivedCallRequest", second);
        assertEquals(OK, moca.callAccept(second));
        await("onReceivedCallConnected", second);
        assertTrue(SessionRegistry.openChannel(second).isActive());
        // Remote actions are named by string: "mute" is heard as onReceivedRemoteMute, and "end"
        // as onReceivedCallTerminated rather than the onReceivedCallEnd that a local hang-up
        // gives.
        EngineStandIn.peerCallAction(second, "mute");
        await("onReceivedRemoteMute", second);
        EngineStandIn.peerCallAction(second, "end");
        await("onReceivedCallTerminated", second);
        assertNull(SessionRegistry.openChannel(second));
    }

    @Test
    public void conferenceWithTwoContactsIsModeratedAndEnded() {
        Moca moca = signedIn();
        StringBuffer id = new StringBuffer();

        assertEquals(OK, moca.conferenceStart(new ArrayList<>(Arrays.asList(BOB, CAROL)), id, false));

        String confId = id.toString();
        await("onConferenceJoined", confId);
        // The predicate form of await matches the conference id, the participant and the state, so
        // each member's join is checked separately.
        await("onConferenceParticipantStatus", a -> confId.equals(a[0]) && BOB.equals(a[1]) && "joined".equals(a[2]));
        await("onConferenceParticipantStatus", a -> confId.equals(a[0]) && CAROL.equals(a[1]) && "joined".equals(a[2]));
        assertEquals(OK, moca.conferenceMuteParticipant(confId, BOB));
        // Later predicates leave out the conference id, because this test has only one conference.
        await("onConferenceParticipantStatus", a -> BOB.equals(a[1]) && "muted".equals(a[2]));
        assertEquals(OK, moca.conferenceRemoveParticipants(confId, new ArrayList<>(Arrays.asList(CAROL))));
        await("onConferenceParticipantStatus", a -> CAROL.equals(a[1]) && "removed".equals(a[2]));
        assertEquals(OK, moca.conferenceAddParticipants(confId, new ArrayList<>(Arrays.asList(DAVE))));
        // DAVE, who turns calls down in the busy test, is reported as "rejected" when added to the
        // conference.
        await("onConferenceParticipantStatus", a -> DAVE.equals(a[1]) && "rejected".equals(a[2]));
        assertEquals(OK, moca.conferenceChangeRole(confId, BOB, true));
        // Role change and spotlight callbacks carry the affected participant at index 2.
        assertEquals(BOB, await("onConferenceChangeRole", true)[2]);
        assertEquals(OK, moca.conferenceSpotlight(confId, BOB));
        assertEquals(BOB, await("onConferenceSpotlight", true)[2]);
        assertEquals(OK, moca.conferenceSharingJoin(confId));
        assertEquals("sharing", await("onConferenceSharingStatus", confId)[2]);
        assertEquals(OK, moca.conferenceEnd(confId));
        await("onReceivedConferenceEnded", confId);
        assertNull(SessionRegistry.openChannel(confId));
    }

    @Test
    public void conferenceRequestIsJoinedAndLeft() {
        Moca moca = signedIn();
        String confId = EngineStandIn.peerConference(BOB, false, CAROL);
        // The invitation names BOB, the inviter, at index 1.
        assertEquals(BOB, await("onReceivedConferenceRequest", confId)[1]);

        assertEquals(OK, moca.conferenceJoin(confId, false));

        await("onConferenceJoined", confId);
        // The channel is polled until active before leaving, so the leave acts on a running
        // session.
        waitFor(() -> SessionRegistry.openChannel(confId).isActive());
        assertEquals(OK, moca.conferenceLeave(confId));
        // Leaving someone else's conference is reported as onReceivedCallEnd, unlike the host's
        // conferenceEnd, which gives onReceivedConferenceEnded.
        await("onReceivedCallEnd", confId);
        assertNull(SessionRegistry.openChannel(confId));
    }

    @Test
    public void callGainsVideoAndIsTransferred() {
        Moca moca = signedIn();
        StringBuffer id = new StringBuffer();
        assertEquals(OK, moca.callStart(BOB, id, false, "normal"));
        String callId = id.toString();
        await("onReceivedCallConnected", callId);

        assertEquals(OK, moca.callAddVideo(callId));
        await("onReceivedCallVideoAdded", callId);
        // After the video-added callback, the call's channel reports video.
        assertTrue(SessionRegistry.openChannel(callId).hasVideo());
        assertEquals(OK, moca.callTransfer(callId, CAROL));

        await("onReceivedCallTransferring", callId);
        // The transferred call ends with reason "Transferring" at index 1, and its channel is
        // gone.
        assertEquals("Transferring", await("onReceivedCallEnd", callId)[1]);
        assertNull(SessionRegistry.openChannel(callId));
    }

    @Test
    public void callToASignedOutAccountArrivesByPush() {
        Moca moca = signedIn();
        // The account is deactivated before BOB calls, so the call only reaches the app through
        // the push handed over below.
        moca.deactivate();
        String callId = EngineStandIn.peerCall(BOB, false);
        MOCA_FCM_INFO push = new MOCA_FCM_INFO();
        push.type = "call";
        // The payload is the first push that EngineStandIn recorded for ALICE.
        push.payload = EngineStandIn.pushesFor(ALICE).get(0);

        moca.handleFcmMessages(new Intent(), new ArrayList<>(Arrays.asList(push)), true);

        assertEquals(BOB, await("onReceivedPushCallRequest", callId)[1]);
        // The pushed call opens a channel in the Request state, waiting to be answered.
        assertEquals(CallState.Request, SessionRegistry.openChannel(callId).getState());
    }

    @Test
    public void previewViewTakesTheLargestBoxOfItsRatio() {
        AspectTextureView preview = new AspectTextureView(RuntimeEnvironment.getApplication());
        preview.setAspectRatio(4, 3);

        // With a 4:3 ratio inside 1080 by 1920, the width limits: 1080 × 3 / 4 = 810 fits the
        // height, whereas filling 1920 high would need 1920 × 4 / 3 = 2560 wide, which does not
        // fit, so the result is 1080 by 810.
        preview.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1080, preview.getMeasuredWidth());
        assertEquals(810, preview.getMeasuredHeight());
    }

    @Test
    public void aPlayerWhoseTrackFailedToOpenStillAnswersTheRecorder() {
        MocaAudioPlayerImpl player = new MocaAudioPlayerImpl();
        // No track takes 200 kHz, so Open fails.
        player.Open(16, 1, 200000, 0, 0, 0);

        // After the failed open, the recorder's buffer request gets -1 rather than an exception.
        assertEquals(-1, player.getPlayBuffer(new byte[8000]));
    }

    @Test
    public void cameraSwitchedRightAfterItStartedComesBack() {
        // The camera preview needs a live Activity as the SDK's context before it is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        moca().updateContext(activity);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is registered as the front camera and camera 1 as the back, so a switch has a
        // second camera to go to.
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        LinearLayout local = new LinearLayout(activity);
        CameraPreview preview = new CameraPreview("call", activity, local, new MocaVideoInterface());
        // Starts are a second apart at least, counted on the clock that begins with the test.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(preview.start("test", "call", 352, 288, 15, true));
        // The surface of the added view opens the front camera and starts its preview.
        preview.surfaceCreated(preview.getHolder());
        // The surface is reported at the same 352 by 288 size that start was asked for.
        preview.surfaceChanged(preview.getHolder(), ImageFormat.NV21, 352, 288);
        assertTrue(preview.isPreviewing());

        // changeCamera returns true, and 300 ms of main-looper time lets the posted work that
        // re-adds the view run.
        assertTrue(preview.changeCamera(false, true));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The view is back in its place, so its new surface opens the back camera.
        assertEquals(1, local.getChildCount());
        preview.surfaceDestroyed(preview.getHolder());
    }
}
