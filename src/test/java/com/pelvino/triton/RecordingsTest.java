package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** J2: from the Recent tab's menu, Recordings lists the recording the server holds for Alice. */
public class RecordingsTest extends CallTestBase {

    @Test
    public void recordingsOfTheServerAreListed() {
        signInForCalls();
        main.findViewById(R.id.cmTabTvRecent).performClick();
        waitFor("the Recent tab", CallsFragment2::isActive);
        shadowOf(main).clickMenuItem(R.id.action_sync_contacts);
        waitFor("the recordings screen", RecordingsFragment::isBackHandled);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);

        RecyclerView list = main.findViewById(R.id.recordingsfRvRecordings);
        waitFor("the recording", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        idle(200);
        assertEquals("Weekly sync", ((TextView) list.getChildAt(0).findViewById(R.id.rliTvRecordingLabel)).getText().toString());
    }
}
