/*
 * Signs in for calls and opens the Recent tab, whose refresh fetches a log of one entry. The test
 * then switches between the All, Missed, Outgoing and Frequent filter tabs on the same list view.
 * The count after each switch shows which entries the filter keeps.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Recent tab fetches the call log; the Missed tab keeps Bob's unanswered call, Outgoing nothing; Frequent shows his row's direction icon; clearing the log empties it. */
public class CallLogTest extends CallTestBase {

    @Test
    public void callLogIsFetchedAndFiltered() {
        signInForCalls();
        main.findViewById(R.id.cmTabTvRecent).performClick();
        waitFor("the Recent tab", CallsFragment2::isActive);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        ListView calls = main.findViewById(R.id.callsfLvCalls);
        // The test waits for exactly one entry, so the later counts are measured against a known
        // log.
        waitFor("the call log", () -> calls.getAdapter() != null && calls.getAdapter().getCount() == 1);

        main.findViewById(R.id.callsfTvTabMissed).performClick();
        idle(200);
        assertEquals(1, calls.getAdapter().getCount());
        // The single missed entry is Bob's, recorded with the Missed direction.
        ChatHelper.CallLogEntry missed = (ChatHelper.CallLogEntry) calls.getAdapter().getItem(0);
        assertEquals(BOB, missed.fromUser);
        assertEquals(ChatHelper.CallDirection.Missed, missed.direction);

        main.findViewById(R.id.callsfTvTabOutgoing).performClick();
        idle(200);
        // The same entry is filtered out on Outgoing, giving an empty adapter.
        assertEquals(0, calls.getAdapter().getCount());

        main.findViewById(R.id.callsfTvTabFrequent).performClick();
        idle(200);
        // The row is built directly through getView with no recycled view, so it is checked
        // without a layout pass.
        assertEquals(View.VISIBLE, calls.getAdapter().getView(0, null, calls).findViewById(R.id.callirIvDirection).getVisibility());

        // Clearing the log (menu, then OK) empties the list and what AppController holds.
        main.findViewById(R.id.callsfTvTabAll).performClick();
        shadowOf(main).clickMenuItem(R.id.action_clear_callLogs);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Clearing must empty both the shown adapter and AppController's own list.
        assertEquals(0, calls.getAdapter().getCount());
        assertEquals(0, AppController.getInstance().getCallLogs().size());
    }
}
