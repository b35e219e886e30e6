/*
 * Handles broadcasts for scheduled event alarms. A broadcast with no action posts a notification
 * for the event with Snooze and Dismiss actions. SNOOZE cancels that notification and re-arms the
 * alarm ten minutes later, and DISMISS only cancels it. Before any helper runs, onReceive stores
 * the context, the incoming intent and a request id derived from the SM_ID extra, and every helper
 * reads that shared state. copyExtras forwards the event extras, so each follow-up intent comes
 * back here carrying the same event data.
 */
package com.pelvino.triton;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.AppUtils;

public class AlarmNotifyReceiver extends BroadcastReceiver {

    private Context context = null;
    /**
     * These are static, so each broadcast overwrites the values left by the previous one,
     * whichever instance received it.
     */
    private static int requestId = -1;
    private static Intent currentIntent;

    /**
     * Both actions share one request code, and their different actions keep the two PendingIntents
     * apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private PendingIntent buildActionPendingIntent(String action) {
        Intent intent = new Intent(context, AlarmNotifyReceiver.class);
        copyExtras(intent);
        intent.setAction(action);
        intent.putExtra("RequestID", requestId);
        return PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showAlarmNotification() {
        // When the end time falls back to -1, the current time is always past it and nothing is
        // shown; an event that has already ended is skipped in the same way.
        long endTime = StringUtils.toLong(currentIntent.getStringExtra("SM_ENDTIME"), -1);
        if(System.currentTimeMillis() >= endTime)
            return;
        long startTime = StringUtils.toLong(currentIntent.getStringExtra("SM_STARTTIME"), -1);
        Intent it = new Intent(context, PendingIntentNotification.class);
        copyExtras(it);
        it.putExtra("RequestID", requestId);
        // These flags bring back an existing PendingIntentNotification screen and clear the
        // activities above it, instead of stacking another copy.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestId, it, PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm sound is suppressed while Do Not Disturb is active and does not allow it
        boolean isDNDSilent = false;
        // DND settings are read only while the main activity exists; otherwise the alarm keeps its
        // sound.
        if(MainActivity.getInstance()!=null){
            SettingsManager settingsManager = SettingsManager.getInstance();
            if(settingsManager != null && settingsManager.getPrefs()!=null){
                ChatHelper.DoNotDisturbSettings dnd = settingsManager.getPrefs().notifications.dnd;
                if(dnd!=null){
                    boolean isDNDEnabled = false;
                    // DND counts as active when it is scheduled and the schedule covers the
                    // present moment, or when it is switched on without a schedule.
                    if (dnd.isScheduledOn && dnd.isActiveNow(true)) {
                        isDNDEnabled = true;
                        boolean muteCalls = !dnd.allowCalls;
                        boolean muteMessages = !dnd.allowMessages;
                        dnd.parseAllowed();
                    }else if(dnd.isOn && !dnd.isScheduledOn){
                        boolean muteCalls = !dnd.allowCalls;
                        boolean muteMessages = !dnd.allowMessages;
                        isDNDEnabled = true;
                    }
                    if(isDNDEnabled && !dnd.allowAlarmSound){
                        isDNDSilent = true;
                    }
                }
            }
        }
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        String organiser = currentIntent.getStringExtra("SM_HOST");
        if (MainActivity.isOwnUser(organiser)) {
            organiser = LanguageManager.getLocalized("V394", "You");
        } else {
            organiser = CallHelper.getDisplayName(organiser);
        }
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is absent. The system keeps an app's channel
            // sound, lights and vibration as they were first set.
            if(mNotificationManager.getNotificationChannel(MainActivity.CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(MainActivity.CHANNEL_ID, MainActivity.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                AudioAttributes.Builder b = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_ALARM)
                        .setUsage(AudioAttributes.USAGE_ALARM);
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), b.build());
                mNotificationManager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID);
        mBuilder.setContentTitle(currentIntent.getStringExtra("SM_TITLE"));
        mBuilder.setContentText("Organiser : " + organiser);
        NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle();
        bigtext.bigText("Event Time : " + AppUtils.formatTime(context, startTime) + " - " + AppUtils.formatTime(context, endTime) + "\nOrganiser : " + organiser);
        mBuilder.setStyle(bigtext);
        mBuilder.setSound(isDNDSilent ? null : defaultRingtone);
        mBuilder.setSmallIcon(R.drawable.profile_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.addAction(R.drawable.snooze, "Snooze", buildActionPendingIntent("SNOOZE"));
        mBuilder.addAction(R.drawable.dismiss, "Dismiss", buildActionPendingIntent("DISMISS"));
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        // The event's request id is used as the notification id, so a later alarm for the same
        // event replaces this notification, and the actions cancel it by that id.
        mNotificationManager.notify(requestId, mBuilder.build());
    }

    private void copyExtras(Intent it){
        it.putExtra("SM_TITLE", currentIntent.getStringExtra("SM_TITLE"));
        it.putExtra("SM_ID", currentIntent.getStringExtra("SM_ID"));
        it.putExtra("SM_HOST", currentIntent.getStringExtra("SM_HOST"));
        it.putExtra("SM_STARTTIME", currentIntent.getStringExtra("SM_STARTTIME"));
        it.putExtra("SM_ENDTIME", currentIntent.getStringExtra("SM_ENDTIME"));
        it.putExtra("SM_EVENT_ID", currentIntent.getStringExtra("SM_EVENT_ID"));
        it.putExtra("SM_ALARMTIME", currentIntent.getStringExtra("SM_ALARMTIME"));
        it.putExtra("SM_PARTICIPANTS", currentIntent.getStringExtra("SM_PARTICIPANTS"));
    }

    private void scheduleSnooze(){
        long startTime = StringUtils.toLong(currentIntent.getStringExtra("SM_STARTTIME"), -1);
        long current = System.currentTimeMillis();
        // No snooze is set when the event starts within ten minutes, since the snooze would land
        // at or after the start. With a start of 10:00, a time of 9:55 returns here, while 9:40
        // schedules a snooze for 9:50.
        if((current >= startTime - (10 * 60 * 1000)) && current < startTime){
            return;
        }
        current += 10 * 60 * 1000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmNotifyReceiver.class);
        copyExtras(myIntent);
        // No action is set, so when the alarm fires, onReceive posts the notification again with
        // SM_ALARMTIME moved to the snooze time.
        myIntent.putExtra("SM_ALARMTIME", "" + current);
        // The same request code and an equal intent make this the same PendingIntent, so setting
        // it replaces any pending snooze for the event instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, current, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        currentIntent = intent;
        try{
            // The alarm may start the process before any screen has set up the prefs.
            AppPrefs.initPrefs(context);
            if(currentIntent != null) {
                String eventId = currentIntent.getStringExtra("SM_ID");
                // Without an event id there is no request id to key on, so the broadcast is
                // ignored.
                if(TextUtils.isEmpty(eventId)){
                    return;
                }
                // An event id always gives the same hash, which ties the notification, the content
                // intent and the snooze alarm to one id.
                requestId = eventId.hashCode();
                String action = currentIntent.getAction();
                if(action == null)
                    showAlarmNotification();
                else if(action.equals("SNOOZE")){
                    NotificationManagerCompat mgr = NotificationManagerCompat.from(this.context);
                    // Cancels by the RequestID extra set in buildActionPendingIntent, and falls
                    // back to 0 when that extra is absent.
                    mgr.cancel(currentIntent.getIntExtra("RequestID", 0));
                    scheduleSnooze();
                }else if(action.equals("DISMISS")){
                    NotificationManagerCompat mgr = NotificationManagerCompat.from(this.context);
                    mgr.cancel(currentIntent.getIntExtra("RequestID", 0));
                }
            }
        }catch (Exception e){

        }
    }
}
