package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusPlayer;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * H2 (view, mute): Carol's and Bob's new statuses are listed under recent updates; the player shows
 * Bob's, after which it is listed as viewed; muting Bob moves it under muted updates.
 */
public class StatusViewTest extends AppTestBase {

    @Test
    public void contactsStatusIsViewedThenMuted() throws InterruptedException {
        signIn();
        String text = MyStatusHelper.buildStatusText("gone fishing", 1, 2);
        EngineStandIn.fromPeer(BOB, 1121, "0", text, "st-b1", ""); // MOCA_MYSTATUS: Bob posts a text
        waitFor("Bob's status", () -> MyStatusHelper.findGroup(BOB) != null);
        Thread.sleep(5); // Carol's status is the newer by the server's clock
        EngineStandIn.fromPeer(CAROL, 1121, "0", MyStatusHelper.buildStatusText("back on monday", 1, 2), "st-c1", "");
        waitFor("Carol's status", () -> MyStatusHelper.findGroup(CAROL) != null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        waitFor("the status list", MyStatusListFragment::isActive);
        ListView list = main.findViewById(R.id.mlfLvBuddyList);
        waitFor("Carol's and Bob's rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Recent Updates", text(list, 0, R.id.mlrTvViewTitle));
        assertEquals("Carol", text(list, 0, R.id.mlrTvName));
        assertEquals("Bob", text(list, 1, R.id.mlrTvName));

        list.performItemClick(null, 1, 1);
        waitFor("the player", () -> MyStatusPlayer.isActiveChat(BOB));
        assertEquals("gone fishing", ((TextView) main.findViewById(R.id.msplTvStatusText)).getText().toString());
        main.findViewById(R.id.msplTvStatusText).performClick();
        waitFor("the status list again", MyStatusListFragment::isActive);
        ListView again = main.findViewById(R.id.mlfLvBuddyList);
        assertEquals("Viewed Updates", text(again, 1, R.id.mlrTvViewTitle));
        assertEquals("Bob", text(again, 1, R.id.mlrTvName));

        again.getOnItemLongClickListener().onItemLongClick(again, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Bob muted", () -> "Muted Updates".equals(text(again, 1, R.id.mlrTvViewTitle)));
    }

    /** The text the view id shows in the list's row. */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
