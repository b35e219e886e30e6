package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.apputils.FileUtils2;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.EngineStandIn;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * On a whiteboard with Bob, a shape is picked and drawn (the page hands its shape to the app,
 * which sends it to Bob through the server), the board is exported as a text file and the
 * session is ended.
 */
public class WhiteboardDrawTest extends ChatTestBase {

    @Test
    public void drawnShapeReachesThePeerAndTheBoardIsExported() {
        signIn();
        openChat(BOB);
        ChatViewController.getInstance().onMenuAction(0, true, new PopupMenu2.MenuItem2("whiteboard", -1, "Whiteboard"));
        waitFor("the whiteboard", WhiteboardFragment::isInstanceActive);
        WebView page = main.findViewById(R.id.wbfWvLoadWB);
        String board = WhiteboardFragment.currentWbId;

        main.findViewById(R.id.wbfIvShapes).performClick();
        ListView shapes = ShadowDialog.getLatestDialog().findViewById(R.id.wbdLvList);
        shapes.performItemClick(null, 6, 6);
        idle(100);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("ChangeLineColor( '" + board + "'"));

        // The page reports a finished shape by loading a wbmsg URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "wbmsg_" + board + "#cmVjdCAxMCAxMCA1MCA1MA=="));
        assertEquals("cmVjdCAxMCAxMCA1MCA1MA==", EngineStandIn.boardOf(BOB).get(0));

        WhiteboardFragment.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_wb_import_export));
        Dialog export = ShadowDialog.getLatestDialog();
        export.findViewById(R.id.wbdTvSaveToText).performClick();
        assertTrue(new File(FileUtils2.getWhiteboardDir() + WhiteboardFragment.currentWbName + "_WB.txt").length() > 0);
        // A folder beside the exports is skipped when the saved files are listed for loading.
        new File(FileUtils2.getWhiteboardDir(), "old").mkdirs();
        WhiteboardFragment.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_wb_import_export));
        ShadowDialog.getLatestDialog().findViewById(R.id.wbdTvLoadShapeFile).performClick();
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(WhiteboardFragment.currentWbName + "_WB.txt", files.getAdapter().getItem(0));
        ShadowDialog.getLatestDialog().dismiss();

        WhiteboardFragment.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_wb_end));
        assertTrue(ShadowToast.showedToast("WB session ended"));
        assertEquals(2, EngineStandIn.boardOf(BOB).size());
        waitFor("the chat again", () -> ChatViewController.isCurrentChat(BOB, "") && !WhiteboardFragment.isInstanceActive());
    }
}
