/*
 * Opens the Recent tab first, then has EngineStandIn ring and end a call from Bob. The test
 * expects the list's first entry to become that call with no refresh, and to stay on top under the
 * Missed filter with the Missed direction. top() reads the entry straight from the list's adapter.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/** Bob's call that Alice leaves unanswered comes into the open Recent tab, under Missed too, with no refresh. */
public class LiveCallLogTest extends CallTestBase {

    @Test
    public void endedCallShowsInRecentWithoutRefresh() {
        signInForCalls();
        main.findViewById(R.id.cmTabTvRecent).performClick();
        waitFor("the Recent tab", CallsFragment2::isActive);
        String missed = EngineStandIn.peerCall(BOB, false);
        // The end is sent only once the app holds the call, so it applies to a call the app
        // already tracks.
        waitFor("Bob's call ringing", () -> AppController.getInstance().findCall(missed, missed) != null);
        EngineStandIn.peerCallAction(missed, "end");

        waitFor("Bob's call at the top of Recent", () -> CallsFragment2.isActive() && missed.equals(top().callId));
        main.findViewById(R.id.callsfTvTabMissed).performClick();
        idle(200);
        ChatHelper.CallLogEntry entry = top();
        assertEquals(missed, entry.callId);
        assertEquals(ChatHelper.CallDirection.Missed, entry.direction);
    }

    /** The first entry the Recent list shows, if any. */
    private ChatHelper.CallLogEntry top() {
        ListView calls = main.findViewById(R.id.callsfLvCalls);
        // An empty entry rather than null keeps missed.equals(top().callId) false instead of
        // throwing while the list is empty or not built yet.
        return calls == null || calls.getAdapter() == null || calls.getAdapter().getCount() == 0 ? new ChatHelper.CallLogEntry()
                : (ChatHelper.CallLogEntry) calls.getAdapter().getItem(0);
    }
}
