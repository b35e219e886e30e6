/*
 * Drives the Recordings screen only through taps and menu clicks, waiting on polled conditions
 * where the app works asynchronously. It checks the result in two places: the list's adapter and
 * views, and the recording store held by AppController.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the Recent tab's menu, Recordings opens with the recording the server holds for Alice;
 * she deletes it and the list empties.
 */
public class RecordingsTest extends CallTestBase {

    @Test
    public void recordingsOfTheServerAreListedAndDeleted() {
        signInForCalls();
        main.findViewById(R.id.cmTabTvRecent).performClick();
        waitFor("the Recent tab", CallsFragment2::isActive);
        // This menu item id is the one that opens Recordings from the Recent tab; the wait below
        // confirms that the recordings screen took over.
        shadowOf(main).clickMenuItem(R.id.action_sync_contacts);
        waitFor("the recordings screen", RecordingsFragment::isBackHandled);

        RecyclerView list = main.findViewById(R.id.recordingsfRvRecordings);
        // The adapter is filled asynchronously, so the wait needs both an adapter and exactly one
        // item before any row is read.
        waitFor("the recording", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Gives the RecyclerView time to lay out its first row, so getChildAt(0) returns a view.
        idle(200);
        assertEquals("Weekly sync", ((TextView) list.getChildAt(0).findViewById(R.id.rliTvRecordingLabel)).getText().toString());

        list.getChildAt(0).findViewById(R.id.rliIvDeleteRecording).performClick();
        // Delete asks for confirmation first; only the dialog's positive button goes on with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both must hold: the store is emptied, and the list view is hidden once it has nothing to
        // show.
        waitFor("the recording deleted", () -> AppController.getInstance().getRecordings().isEmpty() && list.getVisibility() == View.GONE);
    }
}
