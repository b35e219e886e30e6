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
 * In a call with Bob, Alice records: the call moves into a conference of its own, which the
 * engine records, and once she stops it the recording joins her recordings and its link goes to
 * Bob. In that conference
 * she records again with a tag: the engine starts the recording, the call view shows the
 * recording mark, and once she stops it the tagged recording is listed too.
 */
public class RecordCallTest extends CallTestBase {

    @Test
    public void recordingStartsStopsAndIsListed() {
        signInForCalls();
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);
        waitFor("the call connected", () -> status().equals("connected"));
        String withBob = CallViewFragment.getCurrentCallId();

        pause();
        moreOption("Record");
        waitFor("the call recorded in a conference", () -> shownCall() != null && shownCall().isConference && shownCall().recording
                && status().equals("connected") && AppController.getInstance().findCall(withBob, withBob) == null);
        String conference = shownCall().callId;
        View mark = main.findViewById(R.id.callvfLlRec);
        waitFor("the recording mark", () -> mark.getVisibility() == View.VISIBLE);
        pause();
        moreOption("Stop Recording");
        waitFor("the call's recording listed", () -> AppController.getInstance().getRecordings().stream().anyMatch(r -> conference.equals(r.callId)));

        // Its link is offered to Bob, and sent to him.
        pick(BOB);
        main.findViewById(R.id.cpfIbOK).performClick();
        String url = AppController.getInstance().getRecordings().stream().filter(r -> conference.equals(r.callId)).findFirst().get().url;
        waitFor("the link sent to Bob", () -> EngineStandIn.imsOf(BOB, ALICE).size() == 1);
        assertEquals("Recording url:" + url, AppController.getInstance().findChat(BOB).messages.get(0).text);
        waitFor("the call view again", () -> MainActivity.currentScreen == ChatHelper.ScreenType.CallView);
        View tagMark = main.findViewById(R.id.callvfLlRec);

        pause();
        moreOption("Record");
        waitFor("the tag prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.drtnEtRecordingTag)).setText("Budget talk");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the recording mark", () -> tagMark.getVisibility() == View.VISIBLE);

        pause();
        moreOption("Stop Recording");
        waitFor("the mark gone", () -> tagMark.getVisibility() == View.GONE);
        waitFor("the recording listed", () -> AppController.getInstance().getRecordings().stream().anyMatch(r -> "Budget talk".equals(r.tag)));
    }
}
