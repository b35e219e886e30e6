package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * E3: a meeting scheduled from the meetings list, with a participant picked, is created on the
 * server (the engine stand-in) and then shows in the meetings list.
 */
public class ScheduleMeetingTest extends AppTestBase {

    static void openMeetings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_meetings_list);
        waitFor("the meetings list", MeetingsFragment::isActive);
    }

    @Test
    public void scheduledMeetingIsInTheMeetingsList() {
        signIn();
        openMeetings(main);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);
        waitFor("the meeting form", () -> CreateMeetingFragment.getInstance() != null && CreateMeetingFragment.getInstance().isCurrentlyActive());

        ((EditText) main.findViewById(R.id.cmfEtMeetingTitle)).setText("Design review");
        main.findViewById(R.id.cmfRlAddParticipant).performClick();
        waitFor("the contacts picker", ContactsPickerFragment::isPickerShowing);
        ListView picker = main.findViewById(R.id.cpfListView);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (BOB.equals(((ChatHelper.Contact) picker.getAdapter().getItem(i)).mobileNo)) {
                picker.performItemClick(null, i, i);
            }
        }
        main.findViewById(R.id.cpfIbOK).performClick();
        waitFor("the meeting form again", () -> CreateMeetingFragment.getInstance().isCurrentlyActive());

        main.findViewById(R.id.cmfTvCreate).performClick();
        assertEquals("Meeting created successfully", ShadowToast.getTextOfLatestToast());

        openMeetings(main);
        waitFor("the meeting in the list", () -> GroupMembersTest.find(main.findViewById(R.id.meetingsfLlListHolder), "Design review") != null);
    }
}
