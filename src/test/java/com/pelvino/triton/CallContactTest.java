/*
 * Each call is placed from the audio button through the contacts picker and followed on the call
 * view's status line. The first call, to Bob, connects and is hung up from the option strip. The
 * second, to Dave, is turned down by him. Finally the Recent tab is refreshed and searched for
 * Bob's outgoing entry.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

/**
 * Alice calls Bob from the call button, Bob answers, she hangs up and the call log lists it;
 * Dave, busy, turns her call down, and the call view says so before it closes.
 */
public class CallContactTest extends CallTestBase {

    @Test
    public void callToAContactConnectsEndsAndIsLogged() {
        signInForCalls();
        main.findViewById(R.id.abmFabAudio).performClick();
        pick(BOB);

        // The call view opens first; connection is awaited separately, because the status line
        // changes afterwards.
        waitFor("the call view", () -> CallViewFragment.isCallActive(""));
        waitFor("the call connected", () -> status().equals("connected"));
        assertEquals(BOB, shownCall().number);

        // The call view's tap guard is waited out before hang is tapped.
        pause();
        option("hang");
        waitFor("the call view closed", () -> !CallViewFragment.isCallActive(""));
        // Hanging up must leave no active call ids at all, so the next call starts clean.
        assertEquals(0, AppController.getInstance().getActiveCallIds().size());

        main.findViewById(R.id.abmFabAudio).performClick();
        pick(DAVE);
        // Dave's rejection shows on the call view before it closes, so both states are awaited in
        // turn.
        waitFor("Dave's call rejected on the call view", () -> CallViewFragment.isCallActive("") && status().equals("rejected"));
        waitFor("the call view closed", () -> !CallViewFragment.isCallActive(""));

        main.findViewById(R.id.cmTabTvRecent).performClick();
        waitFor("the Recent tab", CallsFragment2::isActive);
        // The refresh menu item fetches the log; until it loads, the list's adapter may be null.
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        ListView calls = main.findViewById(R.id.callsfLvCalls);
        waitFor("the outgoing call to Bob in the log", () -> {
            // The loop checks the adapter each pass and accepts any row that is Bob's with the
            // Outgoing direction, in any position.
            for (int i = 0; calls.getAdapter() != null && i < calls.getAdapter().getCount(); i++) {
                ChatHelper.CallLogEntry entry = (ChatHelper.CallLogEntry) calls.getAdapter().getItem(i);
                if (BOB.equals(entry.toUser) && entry.direction == ChatHelper.CallDirection.Outgoing) {
                    return true;
                }
            }
            return false;
        });
    }
}
