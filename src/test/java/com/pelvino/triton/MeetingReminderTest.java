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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** M4: a meeting reminder rings with Snooze and Dismiss; Snooze brings it back ten minutes later. */
public class MeetingReminderTest extends AppTestBase {

    /** The reminder alarm as AppController schedules it for a meeting hosted by bob. */
    private static Intent reminder(Context context, String id, long start) {
        Intent alarm = new Intent(context, AlarmNotifyReceiver.class);
        alarm.putExtra("SM_TITLE", "Weekly sync");
        alarm.putExtra("SM_ID", id);
        alarm.putExtra("SM_HOST", "bob@acme.example");
        alarm.putExtra("SM_STARTTIME", "" + start);
        alarm.putExtra("SM_ENDTIME", "" + (start + 3600000L));
        return alarm;
    }

    @Test
    public void snoozeRingsAgainTenMinutesLater() {
        MainActivity activity = signIn();
        new AlarmNotifyReceiver().onReceive(activity, reminder(activity, "m-1", System.currentTimeMillis() + 3600000L));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Snooze", notification.actions[0].title.toString());

        long now = System.currentTimeMillis();
        deliver(notification.actions[0].actionIntent);

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        ShadowAlarmManager.ScheduledAlarm snooze = shadowOf(alarms()).getNextScheduledAlarm();
        assertTrue(snooze.getTriggerAtMs() >= now + 600000L && snooze.getTriggerAtMs() < now + 660000L);
        assertEquals("m-1", shadowOf(snooze.operation).getSavedIntent().getStringExtra("SM_ID"));
    }

    @Test
    public void snoozeInTheLastTenMinutesBeforeTheStartSetsNoAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        new AlarmNotifyReceiver().onReceive(context, reminder(context, "m-2", System.currentTimeMillis() + 300000L));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);

        deliver(notification.actions[0].actionIntent);

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void reminderOfAMeetingThatHasEndedIsNotShown() {
        Context context = RuntimeEnvironment.getApplication();
        new AlarmNotifyReceiver().onReceive(context, reminder(context, "m-3", System.currentTimeMillis() - 7200000L));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /** The system hands a notification action's intent to the receiver it names. */
    private static void deliver(PendingIntent action) {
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
