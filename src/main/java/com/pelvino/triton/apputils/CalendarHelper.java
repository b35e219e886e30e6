/*
 * Keeps an app-owned local calendar in the device calendar provider and writes meeting events into
 * it, together with attendees, an optional one-hour reminder and a link back into the app. The
 * constructor stores the context and content resolver in static fields and picks an owner email,
 * from the last signed-in account or from existing calendars. It then creates the local calendar
 * if a lookup finds none. addEventToCalendar looks that calendar up again, inserts the event,
 * records the returned URI for openCalendarEvent, and adds attendees and a reminder under the
 * resulting event id. deleteEvent and cancelAlarms read the shared static context and resolver, so
 * they depend on an instance having been constructed first.
 */
package com.pelvino.triton.apputils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Patterns;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelvino.triton.AlarmNotifyReceiver;
import com.pelvino.triton.SettingsManager;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

public class CalendarHelper {
    static private final String calendarName = MainActivity.getAppName()+" Calendar";
    /**
     * Evaluated when the class is first loaded, so MainActivity.getInstance() must already return
     * an instance at that moment or class initialization fails.
     */
    static private final String packageName = MainActivity.getInstance().getPackageName();
    /**
     * Static and replaced by every constructor call; deleteEvent reads it without an instance and
     * returns -1 while it is still null.
     */
    static private ContentResolver resolver = null;
    /**
     * URI of the most recent event insert, shared across instances; a failed insert sets it back
     * to null, which makes openCalendarEvent do nothing.
     */
    static private Uri lastEventUri = null;
    static private Context context = null;
    static final private String accountName = MainActivity.getAppName();
    /**
     * Starts as the app name and is replaced by the signed-in account's email or the first
     * calendar account name found; a newly created calendar stores it as OWNER_ACCOUNT.
     */
    static private String ownerEmail = MainActivity.getAppName();

    public CalendarHelper(Context c) {
        context = c;
        resolver = c.getContentResolver();

        // A signed-in account takes priority; the calendar scan runs only when there is none, and
        // a null or empty scan result leaves the default in place.
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
        if (acc != null) {
            ownerEmail = acc.getEmail();
        } else {
            ArrayList<String> emails = getAccountEmails();
            if (emails != null && emails.size() != 0) ownerEmail = emails.get(0);
        }

        // Runs after ownerEmail is settled, because a newly created calendar records it as its
        // owner.
        ensureLocalCalendar();
    }

    private void ensureLocalCalendar() {
        long localId = findLocalCalendarId();
        // -1 covers both outcomes of the lookup: no local calendar with this account name, or
        // READ_CALENDAR not granted.
        if (localId == -1) {

            ContentValues value = new ContentValues();
            value.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
            value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            value.put(CalendarContract.Calendars.NAME, calendarName);
            value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);
            value.put(CalendarContract.Calendars.CALENDAR_COLOR, 29137);
            value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            value.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerEmail);
            value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

            Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, packageName);
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            // Inserting into the Calendars table is a sync-adapter operation, so the URI carries
            // CALLER_IS_SYNCADAPTER along with an account name and the local account type.
            builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

            resolver.insert(builder.build(), value);
        }
    }

    /**
     * Returns -1 when no instance has set the resolver yet. It returns 0 when WRITE_CALENDAR is
     * missing or the id is not a decimal long. Otherwise it returns the provider's count of
     * deleted rows, which is 0 when no event has that id. For example, "42" deletes the row at
     * events/42.
     */
    public static int deleteEvent(String id) {
        if (resolver == null) return -1;

        try {
            if (PermissionHelper.checkPermission(Permission.WRITE_CALENDAR, false)) {
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id));
                return resolver.delete(eventUri, null, null);
            }
        } catch (NumberFormatException ex) {
        }
        return 0;
    }

    /**
     * Used only by the fallback scan in getAccountEmails; index 1, the calendar display name, is
     * the value tested as an email.
     */
    private final String[] calendarColumns = {CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.CALENDAR_DISPLAY_NAME};

    /**
     * Returns the _ID of the first calendar whose account name equals accountName and whose type
     * is local, or -1. The permission check comes first because querying the calendar provider
     * without READ_CALENDAR throws.
     */
    private long findLocalCalendarId() {
        String[] EVENT_PROJECTION = new String[] {CalendarContract.Calendars._ID,};
        String selection = "("+CalendarContract.Calendars.ACCOUNT_NAME+" = ?) AND ("+CalendarContract.Calendars.ACCOUNT_TYPE+" = ?)";
        String[] selectionArgs = new String[] {accountName, CalendarContract.ACCOUNT_TYPE_LOCAL};

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return -1;

        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) id = cursor.getLong(0);
            cursor.close();
        }
        return id;
    }

    /**
     * Returns null without READ_CALENDAR, otherwise a duplicate-free list in first-seen order. The
     * first pass takes ACCOUNT_NAME (index 1) from every visible primary calendar. Only if that
     * finds nothing does it scan every event row and keep its calendar's display name when that
     * name matches Patterns.EMAIL_ADDRESS.
     */
    private ArrayList<String> getAccountEmails() {
        String[] EVENT_PROJECTION = new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT};
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return null;

        ArrayList<String> emails = new ArrayList<String>();
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, "visible=1 AND isPrimary=1", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    emails.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (emails.size() == 0) {
            cursor = resolver.query(CalendarContract.Events.CONTENT_URI, calendarColumns, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(cursor.getString(1)).matches();
                        if (isEmail) emails.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // The fallback pass yields a calendar name once per event, so repeats are common;
        // LinkedHashSet removes them while keeping order, turning [A, B, A] into [A, B] so the
        // constructor still takes the first one found.
        LinkedHashSet<String> tmpSet = new LinkedHashSet<String>(emails);
        emails.clear();
        emails.addAll(tmpSet);
        return emails;
    }

    /**
     * Adds each entry as an optional, invited attendee, storing the string as the attendee name.
     * The permission check sits inside the loop, so a denial returns at the first entry with
     * nothing inserted. Any exception ends the loop silently and keeps attendees already inserted.
     */
    private void addAttendees(String eventId, List<String> attendeeList) {
        try {
            for (String attendee : attendeeList) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee);
                values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
                values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                values.put(CalendarContract.Attendees.EVENT_ID, eventId);

                if (ContextCompat.checkSelfPermission(MainActivity.getInstance(), android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hands the last inserted event's URI to whatever app handles ACTION_VIEW.
     * FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
     */
    private void openCalendarEvent() {
        if (lastEventUri == null) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(lastEventUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        context.startActivity(intent);
    }

    /**
     * Adds an alert reminder that fires the given number of minutes before the event start;
     * nothing is written without WRITE_CALENDAR or on any exception.
     */
    private void addReminder(int minutes, String eventId) {
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            values.put(CalendarContract.Reminders.MINUTES, minutes);

            if (ContextCompat.checkSelfPermission(MainActivity.getInstance(), android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
                return;

            resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns silently without READ_CALENDAR or when the local calendar is missing, and swallows
     * every later failure, so an event can end up stored without attendees or reminder. It also
     * writes the default end time back into info.
     */
    public void addEventToCalendar(ChatHelper.MeetingInfo info) {
        try {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
                return;

            long calId = findLocalCalendarId();
            if (calId == -1) {
                return;
            }

            StringBuilder description = new StringBuilder();
            // The description holds the participant names plus an HTML link built from the app
            // domain resource, an app name variant and the meeting id.
            description.append("Participants [").append(info.getParticipantNames()).append("]").append("\n").
                    append("<a href=http://").append(MainActivity.getInstance().getResources().getString(R.string.app_domain_format1)).append("/").append(MainActivity.getAppNameVariant(1)).append("/eventId=").append(info.id).
                    append("> Join </a>");

            // eventId serves as the UID, the custom app URI and, when numeric, the row _ID. A
            // non-numeric id leaves _ID to the provider.
            ContentValues eventValues = new ContentValues();
            eventValues.put(CalendarContract.Events.CALENDAR_ID, calId);
            eventValues.put(CalendarContract.Events.TITLE, info.title);
            eventValues.put(CalendarContract.Events.DTSTART, info.startTime);
            // events without an end time last five hours
            if (info.endTime <=0) info.endTime = info.startTime+(1000*60*60*5);
            eventValues.put(CalendarContract.Events.DTEND, info.endTime);
            eventValues.put(CalendarContract.Events.ORGANIZER, info.host);
            eventValues.put(CalendarContract.Events.UID_2445, info.id);
            eventValues.put(CalendarContract.Events.DESCRIPTION, description.toString());
            eventValues.put(CalendarContract.Events.HAS_ALARM, true);
            eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            eventValues.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());
            eventValues.put(CalendarContract.Events.CUSTOM_APP_URI, info.id);
            // A result of -1 is treated as no explicit row id, so _ID is set only for other
            // values.
            long rowId = StringUtils.toLong(info.id, -1L);
            if (rowId != -1L) eventValues.put(CalendarContract.Events._ID, rowId);

            lastEventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, eventValues);

            // Attendees and the reminder use the id the provider actually assigned, parsed from
            // the returned URI; if the insert returned null, the meeting id is used instead.
            String eventId = lastEventUri != null ? String.valueOf(ContentUris.parseId(lastEventUri)) : info.id;
            if (info.participants != null) addAttendees(eventId, info.participants);

            // The host gets a confirmation toast; any other user gets the new event opened through
            // lastEventUri.
            if (MainActivity.isOwnUser(info.host)) {
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W109", "Added in your calendar"), -1);
            } else {
                openCalendarEvent();
            }

            // Added only when the setting is on and the start is at least 3,600,000 ms away. For
            // example, a start in 90 minutes gets a 60-minute alert and a start in 30 minutes gets
            // none.
            if (SettingsManager.getInstance().getPrefs().reminderBefore1Hour && info.startTime-System.currentTimeMillis() >= 1000*60*60) addReminder(60, eventId);
        } catch (Exception ex) {
        }
    }

    /**
     * Cancels the notification with id guid.hashCode(). It also cancels alarms for
     * AlarmNotifyReceiver under request codes guid.hashCode(), (guid+"1").hashCode() and
     * (guid+"2").hashCode(). An alarm is matched only by request code plus an equal Intent, so the
     * code that schedules alarms must use the same codes and receiver intent. guid must be
     * non-null.
     */
    public void cancelAlarms(String guid) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, AlarmNotifyReceiver.class);

        int code = guid.hashCode();
        NotificationManagerCompat.from(context).cancel(code);
        PendingIntent pi = PendingIntent.getBroadcast(context, code, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);

        code = (guid+"1").hashCode();
        pi = PendingIntent.getBroadcast(context, code, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);

        code = (guid+"2").hashCode();
        pi = PendingIntent.getBroadcast(context, code, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }
}
