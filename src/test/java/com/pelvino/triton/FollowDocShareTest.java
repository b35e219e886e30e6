package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * In Alice's video conference with Bob, the spotlight strip names Bob as he speaks and a tap
 * spotlights him. Bob presents a document of three slides: its viewer opens on his slide and
 * follows him to the next; he hands control to Alice, then asks for it back, which her viewer
 * lists and she turns down. As he ends the share, her viewer closes.
 */
public class FollowDocShareTest extends CallTestBase {

    @Test
    public void presentedDocumentOpensAndFollowsItsPresenter() {
        signInForCalls();
        ChatHelper.CallInfo conference = startConference(true, BOB);
        EngineStandIn.peerSpeaks(conference.callId, BOB);
        TextView strip = main.findViewById(R.id.callvfTvSpotlight);
        waitFor("Bob named on the spotlight strip", () -> CallHelper.getDisplayName(BOB).equals(strip.getText().toString()));
        pause();
        main.findViewById(R.id.callvfLLSpotlight).performClick();
        waitFor("Bob in the spotlight", () -> BOB.equals(conference.pinnedParty));

        EngineStandIn.upload("d-1", new byte[] {1, 2, 3});
        present("<fileshare><confid>" + conference.callId + "</confid><userid>" + BOB + "</userid><sharer/><filename>plan.pdf</filename>"
                + "<fileid>d-1</fileid><presentation>true</presentation><url/><slidecount>3</slidecount><curslide>1</curslide></fileshare>");
        waitFor("the document's viewer", () -> DocShareFragment.isActiveFor("d-1"));
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.dsfRvSlidesPreview)).getAdapter().getItemCount());

        present(control(BOB, "<movetoslide>2</movetoslide>"));
        TextView next = main.findViewById(R.id.dsiaTvNextSlide);
        waitFor("slide 2 on screen", () -> "2".equals(next.getText().toString()) && next.getVisibility() == View.GONE
                && AppController.getInstance().findMessage(BOB, conference.callId, "d-1").attachment.path.endsWith("d-1slide2.png"));

        present(control(ALICE, "<acceptcontrol>true</acceptcontrol>"));
        present(control(BOB, "<grantcontrol/>"));
        TextView requests = main.findViewById(R.id.dsfTvRequestCount);
        waitFor("Bob's request for control", () -> requests.getVisibility() == View.VISIBLE && "1".equals(requests.getText().toString()));
        requests.performClick();
        RecyclerView asking = ShadowDialog.getLatestDialog().findViewById(R.id.rcdRvRequestList);
        waitFor("Bob in the request dialog", () -> asking.getChildCount() == 1);
        asking.getChildAt(0).findViewById(R.id.rpliBtnRejectRequest).performClick();
        waitFor("Bob's request turned down", () -> requests.getVisibility() == View.GONE && conference.requesters.isEmpty());

        present("<filesharestop><filename>plan.pdf</filename><fileid>d-1</fileid><userid>" + BOB + "</userid><confid>" + conference.callId
                + "</confid><action>end</action></filesharestop>");
        waitFor("the viewer closed as Bob ends the share", () -> MainActivity.currentScreen == ChatHelper.ScreenType.CallView);
    }

    /** What Bob's client sends the conference about the document (the MCU relays it). */
    private void present(String request) {
        EngineStandIn.fromPeer(BOB, 2373, shownCallId(), "k", "<mcugeneric>" + request + "</mcugeneric>");
    }

    private static String control(String user, String what) {
        return "<presentationcontrol><filename>plan.pdf</filename><fileid>d-1</fileid><userid>" + user + "</userid>" + what + "</presentationcontrol>";
    }

    private static String shownCallId() {
        return AppController.getInstance().getActiveCall().callId;
    }
}
