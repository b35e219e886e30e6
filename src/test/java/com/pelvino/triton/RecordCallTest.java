package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * D6: in a call with Bob (a conference of the two), Alice records with a tag: the engine starts
 * the recording, the call view shows the recording mark, and once she stops it the finished
 * recording joins her recordings and its link goes to Bob.
 */
public class RecordCallTest extends CallTestBase {

    @Test
    public void recordingStartsStopsAndIsListed() {
        signInForCalls();
        startConference(BOB);

        pause();
        moreOption("Record");
        waitFor("the tag prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.drtnEtRecordingTag)).setText("Budget talk");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View mark = main.findViewById(R.id.callvfLlRec);
        waitFor("the recording mark", () -> mark.getVisibility() == View.VISIBLE);

        pause();
        moreOption("Stop Recording");
        waitFor("the mark gone", () -> mark.getVisibility() == View.GONE);
        waitFor("the recording listed", () -> AppController.getInstance().getRecordings().stream().anyMatch(r -> "Budget talk".equals(r.tag)));

        // Its link is offered to Bob, and sent to him.
        pick(BOB);
        main.findViewById(R.id.cpfIbOK).performClick();
        String url = AppController.getInstance().getRecordings().stream().filter(r -> "Budget talk".equals(r.tag)).findFirst().get().url;
        waitFor("the link sent to Bob", () -> EngineStandIn.imsOf(BOB, ALICE).size() == 1);
        assertEquals("Recording url:" + url, AppController.getInstance().findChat(BOB).messages.get(0).text);
    }
}
