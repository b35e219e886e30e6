package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** The Recent tab fetches the call log; the Missed tab keeps Bob's unanswered call, Outgoing nothing; Frequent shows his row's direction icon. */
public class CallLogTest extends CallTestBase {

    @Test
    public void callLogIsFetchedAndFiltered() {
        signInForCalls();
        main.findViewById(R.id.cmTabTvRecent).performClick();
        waitFor("the Recent tab", CallsFragment2::isActive);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        ListView calls = main.findViewById(R.id.callsfLvCalls);
        waitFor("the call log", () -> calls.getAdapter() != null && calls.getAdapter().getCount() == 1);

        main.findViewById(R.id.callsfTvTabMissed).performClick();
        idle(200);
        assertEquals(1, calls.getAdapter().getCount());
        ChatHelper.CallLogEntry missed = (ChatHelper.CallLogEntry) calls.getAdapter().getItem(0);
        assertEquals(BOB, missed.fromUser);
        assertEquals(ChatHelper.CallDirection.Missed, missed.direction);

        main.findViewById(R.id.callsfTvTabOutgoing).performClick();
        idle(200);
        assertEquals(0, calls.getAdapter().getCount());

        main.findViewById(R.id.callsfTvTabFrequent).performClick();
        idle(200);
        assertEquals(View.VISIBLE, calls.getAdapter().getView(0, null, calls).findViewById(R.id.callirIvDirection).getVisibility());
    }
}
