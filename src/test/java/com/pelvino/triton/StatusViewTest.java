package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusPlayer;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;
import com.pelvino.tritonsdk.EngineStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Carol's and Bob's new statuses are listed under recent updates; the player shows
 * Bob's, after which it is listed as viewed; muting Bob moves it under muted updates. The view count
 * of my own status in my updates opens the list of who viewed, liked and disliked it. Statuses Carol deletes
 * while I watch hers are gone once I am back on the list. Bob's status, reaching me twice, is listed once.
 */
public class StatusViewTest extends AppTestBase {

    @Test
    public void contactsStatusIsViewedThenMuted() throws InterruptedException {
        signIn();
        String text = MyStatusHelper.buildStatusText("gone fishing", 1, 2);
        EngineStandIn.fromPeer(BOB, 1121, "0", text, "st-b1", ""); // MOCA_MYSTATUS: Bob posts a text
        waitFor("Bob's status", () -> MyStatusHelper.findGroup(BOB) != null);
        EngineStandIn.fromPeer(BOB, 1121, "0", text, "st-b1", ""); // the same status reaches me again
        Thread.sleep(5); // Carol's status is the newer by the server's clock
        EngineStandIn.fromPeer(CAROL, 1121, "0", MyStatusHelper.buildStatusText("back on monday", 1, 2), "st-c1", "");
        waitFor("Carol's status", () -> MyStatusHelper.findGroup(CAROL) != null);
        assertEquals("Bob's status listed once", 1, MyStatusHelper.findGroup(BOB).items.size());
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

        // Who viewed, liked and disliked my status, from the view count in my updates
        main.findViewById(R.id.mlfIvTextCompose).performClick();
        waitFor("the compose screen", () -> main.findViewById(R.id.mcfIvSend) != null);
        ((EditText) main.findViewById(R.id.mcfEtComposeStatus)).setText("library closed");
        main.findViewById(R.id.mcfIvSend).performClick();
        waitFor("my status", () -> MyStatusListFragment.isActive() && MyStatusHelper.findGroup(ALICE) != null);
        String id = MyStatusHelper.findGroup(ALICE).items.get(0).id;
        EngineStandIn.fromPeer(DAVE, 1124, id); // MOCA_MYSTATUS_GET_UPDATE: Dave views it
        EngineStandIn.fromPeer(CAROL, 1124, id);
        EngineStandIn.fromPeer(CAROL, 1122, "true", id); // MOCA_MYSTATUS_MARK_LIKES: Carol likes it
        EngineStandIn.fromPeer(DAVE, 1122, "false", id); // and Dave dislikes it
        main.findViewById(R.id.mlfIvMenu).performClick();
        waitFor("my updates", MyStatusUpdateListFragment::isActive);
        ListView mine = main.findViewById(R.id.mulfLvMyStatusList);
        waitFor("two viewers", () -> "2".equals(text(mine, 0, R.id.mlrTvViewerCount)));
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.mlrLlViewerCountContainer).performClick();
        waitFor("the viewer list", () -> main.findViewById(R.id.mvfLvViewer) != null);
        ListView viewers = main.findViewById(R.id.mvfLvViewer);
        assertEquals("Liked By 1", text(viewers, 3, R.id.mvliTvViewTitle));
        assertEquals(Arrays.asList("Carol", "Just now", "C"), viewerRow(viewers, 4));
        assertEquals(Arrays.asList("Dave", "Just now", "D"), viewerRow(viewers, 6));

        // Carol deletes two of her three statuses while I watch them: back on the list, only the
        // first is left
        EngineStandIn.fromPeer(CAROL, 1121, "0", MyStatusHelper.buildStatusText("at the dentist", 1, 2), "st-c2", "");
        EngineStandIn.fromPeer(CAROL, 1121, "0", MyStatusHelper.buildStatusText("home again", 1, 2), "st-c3", "");
        waitFor("Carol's three statuses", () -> MyStatusHelper.findGroup(CAROL).items.size() == 3);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        waitFor("the status list", MyStatusListFragment::isActive);
        ListView rows = main.findViewById(R.id.mlfLvBuddyList);
        int carol = "Carol".equals(text(rows, 0, R.id.mlrTvName)) ? 0 : 1;
        rows.performItemClick(null, carol, carol);
        waitFor("the player", () -> MyStatusPlayer.isActiveChat(CAROL));
        EngineStandIn.fromPeer(CAROL, 1151, "st-c2"); // MOCA_MYSTATUS_DELETE
        EngineStandIn.fromPeer(CAROL, 1151, "st-c3");
        waitFor("both deletions held back", () -> MyStatusHelper.deferredStatuses.containsKey(CAROL) && MyStatusHelper.deferredStatuses.get(CAROL).size() == 2);
        main.onBackPressed();
        waitFor("the status list again", MyStatusListFragment::isActive);
        assertEquals(Arrays.asList("st-c1"), Arrays.asList(MyStatusHelper.findGroup(CAROL).items.stream().map(i -> i.id).toArray()));
    }

    /** The text the view id shows in the list's row. */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** A viewer row's name, time and initials. */
    private static List<String> viewerRow(ListView list, int row) {
        return Arrays.asList(text(list, row, R.id.mvliTvName), text(list, row, R.id.mvliTvDate), text(list, row, R.id.mvliTvStatusText));
    }
}
