/*
 * Drives a signed-in MainActivity through the status screens and checks two things: the app's
 * status store through MyStatusHelper, and what EngineStandIn records as Alice's statuses on the
 * server. The clicks and sends finish asynchronously, so each step waits on a fragment's isActive
 * flag or on a server-side condition before acting. The checks run in a fixed order: an empty
 * send, then an over-long text, then a real post that is read back from my updates.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the menu's Status, the text compose screen posts a status to the server, and my updates
 * list it. Sending with no text posts nothing and stays on the compose screen.
 */
public class StatusPostTest extends AppTestBase {

    @Test
    public void postsATextStatusAndFindsItInMyUpdates() {
        signIn();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        waitFor("the status list", MyStatusListFragment::isActive);
        main.findViewById(R.id.mlfIvTextCompose).performClick();
        waitFor("the compose screen", () -> main.findViewById(R.id.mcfIvSend) != null);

        // The text field is still empty here, so this send must leave the screen and the server
        // unchanged.
        main.findViewById(R.id.mcfIvSend).performClick();
        idle(300);
        assertEquals(ChatHelper.ScreenType.MyStatusCompose, MainActivity.currentScreen);
        // No group for ALICE means nothing was stored locally either.
        assertNull(MyStatusHelper.findGroup(ALICE));

        // Text over 14 lines is cut back, and an alert says so.
        ((EditText) main.findViewById(R.id.mcfEtComposeStatus)).setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15");
        // The idle gives the compose screen time to react to the 15-line text and show its alert
        // before the alert is read.
        idle(500);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        assertEquals("Your status update cannot exceed 14 lines", shadowOf(alert).getMessage().toString());
        alert.dismiss();

        ((EditText) main.findViewById(R.id.mcfEtComposeStatus)).setText("at the beach");
        main.findViewById(R.id.mcfIvSend).performClick();
        waitFor("the status list again", MyStatusListFragment::isActive);
        // The expected text is built through the same helper the app uses, with 0 and 0 as the
        // extra arguments. Only its msg tag is compared, both on the server and in the list item's
        // title.
        String text = MyStatusHelper.buildStatusText("at the beach", 0, 0);
        String msg = MyStatusHelper.extractTag(text, "msg");
        // The check uses contains inside anyMatch, so a stored status that wraps the msg text in
        // more markup still matches.
        waitFor("the status on the server", () -> EngineStandIn.statusesOf(ALICE).stream().anyMatch(t -> t.contains(msg)));

        main.findViewById(R.id.mlfIvMenu).performClick();
        waitFor("my updates", MyStatusUpdateListFragment::isActive);
        ListView list = main.findViewById(R.id.mulfLvMyStatusList);
        // Row 0 must be the status just posted, because the test has posted no other.
        ChatHelper.MyStatusItem item = (ChatHelper.MyStatusItem) list.getAdapter().getItem(0);
        assertTrue(item.isMine);
        assertEquals(msg, MyStatusHelper.extractTag(item.title, "msg"));
    }
}
