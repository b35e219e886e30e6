/*
 * Schedules a meeting through the create form and the contacts picker, then edits it from its row
 * in the meetings list. openMeetings opens that list and waits for it. meetingRow scrolls the list
 * to find a row by its title. The test reopens the list after each save, because the form replaces
 * it on screen.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * A meeting scheduled from the meetings list, with a participant picked, is created on the
 * server (the engine stand-in) and then shows in the meetings list; its host then edits it, which
 * updates that meeting rather than scheduling another.
 */
public class ScheduleMeetingTest extends AppTestBase {

    static void openMeetings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_meetings_list);
        waitFor("the meetings list", MeetingsFragment::isActive);
    }

    /** The row of the meetings list showing that title, scrolled to; null if none. */
    static View meetingRow(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.mldRvRequestList);
        // The list and adapter are checked on every pass, so a screen without them yields null
        // rather than an exception. Scrolling to each position in turn makes the RecyclerView bind
        // that row: with three items, positions 0, 1 and 2 are each brought into view before
        // searching.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            // The match may be a nested text view inside the row, not the row itself.
            View row = GroupMembersTest.find(main.findViewById(R.id.meetingsfLlListHolder), title);
            if (row != null) {
                // Climbs the parents to the view that holds the row's more button, which is the
                // whole row, so callers can reach its edit button.
                while (row.findViewById(R.id.mliIvMore) == null) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        return null;
    }

    @Test
    public void scheduledMeetingIsInTheMeetingsListAndEdited() {
        signIn();
        openMeetings(main);
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);
        waitFor("the meeting form", () -> CreateMeetingFragment.getInstance() != null && CreateMeetingFragment.getInstance().isCurrentlyActive());

        ((EditText) main.findViewById(R.id.cmfEtMeetingTitle)).setText("Design review");
        main.findViewById(R.id.cmfRlAddParticipant).performClick();
        waitFor("the contacts picker", ContactsPickerFragment::isPickerShowing);
        ListView picker = main.findViewById(R.id.cpfListView);
        // Every entry whose mobileNo equals BOB is clicked; the loop does not stop at the first.
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (BOB.equals(((ChatHelper.Contact) picker.getAdapter().getItem(i)).mobileNo)) {
                picker.performItemClick(null, i, i);
            }
        }
        main.findViewById(R.id.cpfIbOK).performClick();
        waitFor("the meeting form again", () -> CreateMeetingFragment.getInstance() != null && CreateMeetingFragment.getInstance().isCurrentlyActive());

        main.findViewById(R.id.cmfTvCreate).performClick();
        // The toast is checked straight after the click, with no wait, so the create result must
        // already be shown by then.
        assertEquals("Meeting created successfully", ShadowToast.getTextOfLatestToast());

        openMeetings(main);
        // Polled, because the reopened list loads its meetings asynchronously.
        waitFor("the meeting in the list", () -> meetingRow(main, "Design review") != null);

        // Its host edits it: the same meeting is updated on the server, not scheduled again.
        meetingRow(main, "Design review").findViewById(R.id.mliIvEditMeeting).performClick();
        waitFor("the meeting form", () -> CreateMeetingFragment.getInstance() != null && CreateMeetingFragment.getInstance().isCurrentlyActive());
        ((EditText) main.findViewById(R.id.cmfEtMeetingTitle)).setText("Design review II");
        main.findViewById(R.id.cmfTvCreate).performClick();
        assertEquals("Meeting updated successfully", ShadowToast.getTextOfLatestToast());
        openMeetings(main);
        // Refreshing makes the list show the server's copy after the edit.
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_refresh);
        waitFor("the new title in the list", () -> meetingRow(main, "Design review II") != null);
        // The old title being gone shows that the edit replaced the meeting rather than adding a
        // second one.
        assertNull(meetingRow(main, "Design review"));
    }
}
