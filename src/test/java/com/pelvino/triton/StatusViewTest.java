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
 * H2 (view, mute): Bob's new status is listed under recent updates; the player shows it, after
 * which it is listed as viewed; muting Bob moves it under muted updates.
 */
public class StatusViewTest extends AppTestBase {

    @Test
    public void contactsStatusIsViewedThenMuted() {
        signIn();
        String text = MyStatusHelper.buildStatusText("gone fishing", 1, 2);
        EngineStandIn.fromPeer(BOB, 1121, "0", text, "st-b1", ""); // MOCA_MYSTATUS: Bob posts a text
        waitFor("Bob's status", () -> MyStatusHelper.findGroup(BOB) != null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        waitFor("the status list", MyStatusListFragment::isActive);
        ListView list = main.findViewById(R.id.mlfLvBuddyList);
        waitFor("Bob's row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(BOB, chain(list).mobileNo);
        assertEquals("Recent Updates", chain(list).name);

        list.performItemClick(null, 0, 0);
        waitFor("the player", () -> MyStatusPlayer.isActiveChat(BOB));
        assertEquals("gone fishing", ((TextView) main.findViewById(R.id.msplTvStatusText)).getText().toString());
        main.findViewById(R.id.msplTvStatusText).performClick();
        waitFor("the status list again", MyStatusListFragment::isActive);
        ListView again = main.findViewById(R.id.mlfLvBuddyList);
        assertEquals("Viewed Updates", chain(again).name);

        again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Bob muted", () -> "Muted Updates".equals(chain(again).name));
    }

    private static ChatHelper.ReplyChain chain(ListView list) {
        return (ChatHelper.ReplyChain) list.getAdapter().getItem(0);
    }
}
