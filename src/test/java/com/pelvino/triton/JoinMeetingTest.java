package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A meeting Bob scheduled with Alice shows in her meetings list, and its Join button puts her
 * in the meeting's call (the engine stand-in holds the meeting).
 */
public class JoinMeetingTest extends AppTestBase {

    @Test
    public void meetingFromTheListIsJoined() {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ScheduleMeetingTest.openMeetings(main);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        waitFor("Bob's meeting in the list", () -> GroupMembersTest.find(main.findViewById(R.id.meetingsfLlListHolder), "Weekly sync") != null);

        View row = GroupMembersTest.find(main.findViewById(R.id.meetingsfLlListHolder), "Weekly sync");
        while (row.findViewById(R.id.mliTvJoinMeeting) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.mliTvJoinMeeting).performClick();
        waitFor("the meeting's call", () -> AppController.getInstance().findCall("m-100", "m-100") != null);
        waitFor("the call screen", () -> CallViewFragment.isCallActive(AppController.getInstance().findCall("m-100", "m-100").callId));
    }
}
