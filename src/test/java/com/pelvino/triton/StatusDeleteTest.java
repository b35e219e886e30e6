package com.pelvino.triton;

import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.MyStatusListFragment;
import com.pelvino.triton.mystatus.MyStatusUpdateListFragment;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * My updates count Bob once he views my status and once he likes it; selecting it and confirming Delete removes it
 * from the server and from the app, which goes back to the status list.
 */
public class StatusDeleteTest extends AppTestBase {

    @Test
    public void deletesMyStatusFromMyUpdates() {
        signIn();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_status));
        waitFor("the status list", MyStatusListFragment::isActive);
        main.findViewById(R.id.mlfIvTextCompose).performClick();
        waitFor("the compose screen", () -> main.findViewById(R.id.mcfIvSend) != null);
        ((EditText) main.findViewById(R.id.mcfEtComposeStatus)).setText("back at six");
        main.findViewById(R.id.mcfIvSend).performClick();
        waitFor("the status on the server", () -> EngineStandIn.statusesOf(ALICE).size() == 1);
        waitFor("the status list again", MyStatusListFragment::isActive);

        main.findViewById(R.id.mlfIvMenu).performClick();
        waitFor("my updates", MyStatusUpdateListFragment::isActive);
        ListView list = main.findViewById(R.id.mulfLvMyStatusList);
        EngineStandIn.fromPeer(BOB, 1124, MyStatusHelper.findGroup(ALICE).items.get(0).id); // MOCA_MYSTATUS_GET_UPDATE: Bob views it
        waitFor("Bob counted as a viewer", () -> "1".equals(viewers(list)));
        EngineStandIn.fromPeer(BOB, 1122, "true", MyStatusHelper.findGroup(ALICE).items.get(0).id); // MOCA_MYSTATUS_MARK_LIKES: Bob likes it
        waitFor("Bob counted as a like", () -> "1".equals(count(list, R.id.mlrTvLikeCount)));
        list.setItemChecked(0, true);
        idle(200);
        main.findViewById(R.id.st_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the status gone from the server", () -> EngineStandIn.statusesOf(ALICE).isEmpty());
        waitFor("the status list", MyStatusListFragment::isActive);
        assertNull(MyStatusHelper.findGroup(ALICE));
    }

    /** The viewer count the first row of my updates shows. */
    private static String viewers(ListView list) {
        return count(list, R.id.mlrTvViewerCount);
    }

    /** A count the first row of my updates shows. */
    private static String count(ListView list, int id) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
