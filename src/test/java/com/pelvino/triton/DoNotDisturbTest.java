/*
 * Signs in, walks Settings down to the Do Not Disturb screen and switches on both toggles. It then
 * picks today's weekday and a 00:00 to 23:59 window through Robolectric's shadowed dialogs, leaves
 * the screen, and checks both the stored settings and the summary of the Settings row. pickTime
 * uses the same activity field as the test, so its clicks reach the screen the test opened.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Do Not Disturb turned on for today's hours is saved, active now, and summed up in Settings. */
public class DoNotDisturbTest extends AppTestBase {

    private MainActivity activity;

    @Test
    public void scheduleForTodayIsSavedAndActive() {
        activity = signIn();
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Notifications, ChatHelper.SettingsKey.Notifications_DND);
        assertEquals(ChatHelper.ScreenType.DoNotDisturb, MainActivity.currentScreen);

        activity.findViewById(R.id.dndfSwTurnOnNow).performClick();
        activity.findViewById(R.id.dndfSwTurnOnScheduled).performClick();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one gives an
        // index from 0 to 6, used both as the list position and as a place in "SMTWTFS". For
        // example, Wednesday gives 4 - 1 = 3.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // A day ticked in a dialog that is then cancelled is not kept.
        activity.findViewById(R.id.dndfLlDays).performClick();
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        // (today + 1) % 7 is always a different day than today, wrapping Saturday (6) round to
        // Sunday (0).
        shadowOf(cancelled.getListView()).performItemClick((today + 1) % 7);
        cancelled.cancel();
        activity.findViewById(R.id.dndfLlDays).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(today);
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A window from 00:00 to 23:59 covers the day, so isActiveNow(true) can hold whenever the
        // test runs.
        pickTime(R.id.dndfLlStarTime, 0, 0);
        pickTime(R.id.dndfLlEndTime, 23, 59);
        activity.onBackPressed();
        idle(100);

        assertEquals(ChatHelper.ScreenType.Settings, MainActivity.currentScreen);
        ChatHelper.DoNotDisturbSettings dnd = SettingsManager.getInstance().getPrefs().notifications.dnd;
        assertTrue(dnd.isOn && dnd.isScheduledOn && dnd.isActiveNow(true));
        // The expected mask is seven dashes with only today's letter in place. For Tuesday, index
        // 2 gives "--T----".
        StringBuilder days = new StringBuilder("-------");
        days.setCharAt(today, "SMTWTFS".charAt(today));
        ListView list = activity.findViewById(R.id.settingsfLvContacts);
        String summary = null;
        // Every row is scanned and the summary of the last Notifications_DND row is kept. It stays
        // null if no such row exists, which makes the assertion fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatHelper.SettingsItem row = (ChatHelper.SettingsItem) list.getAdapter().getItem(i);
            summary = row.key == ChatHelper.SettingsKey.Notifications_DND ? row.summary : summary;
        }
        assertEquals("Activate for " + days, summary);
    }

    /**
     * Opens the time row's dialog, sets the hour and minute, and confirms with the positive
     * button. Idling after each click lets the dialog appear and then lets the picked time be
     * applied.
     */
    private void pickTime(int row, int hour, int minute) {
        activity.findViewById(row).performClick();
        idle(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
