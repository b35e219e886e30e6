package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.MessageType;
import com.pelvino.triton.MainActivity;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The invite MessageHelper sends each participant of a scheduled meeting, read back by the receiving chat. */
@RunWith(RobolectricTestRunner.class)
public class MeetingInfoTest {

    /** The invite states the start in GMT; a receiver in another zone reads the same instant. */
    @Test
    public void inviteArrivesAsTheMeetingWithItsStartTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity.setAppName("Triton", false);
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        ChatHelper.MeetingInfo scheduled = new ChatHelper.MeetingInfo();
        scheduled.id = "m-7";
        scheduled.title = "Weekly sync";
        scheduled.host = "bob@acme.example";
        scheduled.startTime = 1767261600000L; // 2026-01-01 10:00 UTC

        ChatMessage m = new ChatMessage();
        m.isMine = false;
        m.text = new MeetingInfo(scheduled).toScheduleHtml();
        m.parseBody();
        assertEquals(MessageType.ScheduleMeeting, m.type);
        assertEquals("m-7", m.meeting.id);
        assertEquals("Weekly sync", m.meeting.title);
        assertEquals("bob@acme.example", m.meeting.host);
        assertEquals(scheduled.startTime, m.meeting.startTime);
        assertEquals("Scheduled Meeting - Weekly sync", m.getSummaryText());
    }

    /** An IM XML text message carries no meeting, so it is no meeting link. */
    @Test
    public void plainImTextIsNoMeetingLink() {
        MainActivity.setAppName("Triton", false);
        AppPrefs.initPrefs(RuntimeEnvironment.getApplication());
        String im = new ChatHelper.ImMessage("see you at ten", 0, ChatHelper.MessageKind.None).toXml();
        assertFalse(MeetingInfo.isMeetingLink(im));
    }
}
