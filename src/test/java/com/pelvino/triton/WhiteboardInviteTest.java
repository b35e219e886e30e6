package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Bob draws on a whiteboard with Alice; her notification opens the invite, which names
 * him and whose View now shows the board, and the loaded page draws his shape. Bob's clear empties the board;
 * his end shows on it and stops drawing.
 */
public class WhiteboardInviteTest extends AppTestBase {

    @Test
    public void peersBoardIsAcceptedFromTheInvite() {
        signIn();
        EngineStandIn.fromPeer(BOB, 1116, "wb-b1", ALICE, "c2hhcGUgMQ=="); // MOCA_SEND_WBIM_TO_USER
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the invite notification", () -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        Notification invite = shadowOf(manager).getAllNotifications().get(0);
        try {
            invite.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(PendingIntentNotification.class, tapped).setup();
        waitFor("the invite", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.wbidLvInviteContainer) != null);
        ListView invites = ShadowDialog.getLatestDialog().findViewById(R.id.wbidLvInviteContainer);
        invites.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        invites.layout(0, 0, 480, 800);
        assertEquals("Bob", ((TextView) invites.getChildAt(0).findViewById(R.id.wbiliTvWBInvitorName)).getText().toString());
        invites.getChildAt(0).findViewById(R.id.wbiliBtnViewNow).performClick();
        waitFor("the whiteboard", WhiteboardFragment::isInstanceActive);
        assertEquals("sid_c" + BOB, WhiteboardFragment.currentWbId);

        WebView page = main.findViewById(R.id.wbfWvLoadWB);
        waitFor("the page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // The page comes from the address the server gave at login.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:"));
        // The server's page reports its canvas loaded; the app then replays the board on it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://wb.acme.example/WBCanvas.php?canvaswidth=950");
        idle(100);
        assertEquals("ReceivedWBMsg( 'sid_c" + BOB + "', 'c2hhcGUgMQ==' )", shadowOf(page).getLastEvaluatedJavascript());

        // Bob clears his board, then ends the session: neither marker is drawn or kept.
        EngineStandIn.fromPeer(BOB, 1116, "wb-b2", ALICE, "RGVsZXRl");
        waitFor("the board cleared", () -> (" DeleteallShapes( 'sid_c" + BOB + "' )").equals(shadowOf(page).getLastEvaluatedJavascript()));
        assertTrue(WhiteboardFragment.findWbSession("sid_c" + BOB).history.isEmpty());
        EngineStandIn.fromPeer(BOB, 1116, "wb-b3", ALICE, "RW5k");
        TextView ended = main.findViewById(R.id.wbfTvEndIndicator);
        waitFor("the end shown", () -> ended.getVisibility() == View.VISIBLE);
        assertEquals("Remote party has ended the WB Session", ended.getText().toString());
        assertFalse(main.findViewById(R.id.wbfIvShapes).isEnabled());
    }
}
