/*
 * Drives AlarmNotifyReceiver, both through the alarm AppController schedules for a meeting pushed
 * by the engine and by calling onReceive directly with a hand-built reminder intent. The
 * notification and alarm system services are read back after each step to check what the receiver
 * showed, cancelled or rescheduled. deliver is the single path by which any alarm or notification
 * action reaches the receiver, so every step runs synchronously on the test thread.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * With the reminder turned on in Settings, a meeting Bob schedules with Alice sets an alarm that
 * rings with Snooze and Dismiss; Snooze brings it back ten minutes later. Tapping the reminder
 * opens its meeting.
 */
public class MeetingReminderTest extends AppTestBase {

    /** The reminder alarm as AppController schedules it for a meeting hosted by bob. */
    private static Intent reminder(Context context, String id, long start) {
        // Carries the same SM_ extras the receiver reads, with times as decimal strings of epoch
        // milliseconds.
        Intent alarm = new Intent(context, AlarmNotifyReceiver.class);
        alarm.putExtra("SM_TITLE", "Weekly sync");
        alarm.putExtra("SM_ID", id);
        alarm.putExtra("SM_HOST", "bob@acme.example");
        alarm.putExtra("SM_STARTTIME", "" + start);
        // The meeting ends one hour after start, so a start more than an hour in the past gives a
        // meeting that has already ended.
        alarm.putExtra("SM_ENDTIME", "" + (start + 3600000L));
        return alarm;
    }

    @Test
    public void reminderTurnedOnInSettingsRingsForBobsMeetingThenSnoozesDismissesAndOpens() throws Exception {
        MainActivity activity = signIn();
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.MeetingAndCalendar,
                ChatHelper.SettingsKey.MC_Only_Incoming_Meetings, ChatHelper.SettingsKey.MC_Reminder_Before_15Min);
        // Rounds the clock down to a whole second and adds an hour, since the start time sent
        // below has only seconds; e.g. 1,000,500 ms becomes 1000 s + 3600 = 4,600,000 ms, so the
        // exact alarm check below still holds.
        long start = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        EngineStandIn.fromPeer(BOB, 2372, "createmeeting", "<createmeeting><meetingid>m-1</meetingid><title>V2Vla2x5IHN5bmM=</title><starttime>"
                + utc.format(new Date(start)) + "</starttime><participants>" + ALICE + "</participants></createmeeting>");
        waitFor("the reminder alarm", () -> shadowOf(alarms()).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // Fifteen minutes before the start (900,000 ms), the lead chosen in Settings above.
        assertEquals(start - 900000L, alarm.getTriggerAtMs());

        // Rings the reminder, posting the notification whose actions are used next.
        deliver(alarm.operation);
        // Taken before Snooze so the new alarm must fall at least ten minutes (600,000 ms) after
        // it.
        long now = System.currentTimeMillis();
        deliver(notificationAction("Snooze").actionIntent);

        // Snoozing takes the notification down.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf(alarms()).getNextScheduledAlarm();
        // Allows up to one extra minute (660,000 ms) for time passing inside the receiver.
        assertTrue(snooze.getTriggerAtMs() >= now + 600000L && snooze.getTriggerAtMs() < now + 660000L);
        deliver(snooze.operation);
        // Kept before Dismiss, which removes the notification it belongs to.
        PendingIntent tap = shadowOf(notifications()).getAllNotifications().get(0).contentIntent;
        deliver(notificationAction("Dismiss").actionIntent);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Dismiss leaves no alarm behind.
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        tap.send();
        // The tap opens PendingIntentNotification first, and the activity that one starts is
        // handed on to MainActivity below.
        Robolectric.buildActivity(PendingIntentNotification.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).start().resume();
        waitFor("the meeting", () -> MainActivity.currentScreen == ChatHelper.ScreenType.CreateMeeting);
        assertEquals("Weekly sync", ((EditText) activity.findViewById(R.id.cmfEtMeetingTitle)).getText().toString());
    }

    @Test
    public void snoozeInTheLastTenMinutesBeforeTheStartSetsNoAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        // The meeting starts in five minutes (300,000 ms), inside the last ten minutes a snooze
        // would need.
        new AlarmNotifyReceiver().onReceive(context, reminder(context, "m-2", System.currentTimeMillis() + 300000L));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);

        // The first action is Snooze.
        deliver(notification.actions[0].actionIntent);

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void reminderOfAMeetingThatHasEndedIsNotShown() {
        Context context = RuntimeEnvironment.getApplication();
        // A start two hours ago gives an end one hour ago.
        new AlarmNotifyReceiver().onReceive(context, reminder(context, "m-3", System.currentTimeMillis() - 7200000L));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /** The system hands an alarm's or a notification action's intent to the receiver it names. */
    private static void deliver(PendingIntent action) {
        // Asserts the target first, so an action aimed at another component fails here instead of
        // running the receiver.
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(AlarmNotifyReceiver.class.getName(), intent.getComponent().getClassName());
        new AlarmNotifyReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }
}
