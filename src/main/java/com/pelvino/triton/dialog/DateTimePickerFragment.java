/*
 * Shows either a date picker or a time picker in a dialog fragment and reports the chosen value to
 * a DateTimeListener, tagged with a request code. configure stores the listener, code, mode and
 * starting time, and onCreateDialog reads them when the dialog is built, so configure must run
 * before then. A shown flag tracks visibility, and two static helpers format a time string and a
 * month name.
 */
package com.pelvino.triton.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelvino.triton.theme.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Receives every pick; when it is null, a pick is dropped without error.
     */
    private DateTimeListener listener;
    /**
     * Echoed back unchanged in each callback so one listener can tell several pickers apart; it
     * stays -1 until configure sets it.
     */
    private int requestCode = -1;
    /**
     * True builds a TimePickerDialog, false a DatePickerDialog.
     */
    private boolean timeMode = false;
    /**
     * Epoch milliseconds to preselect; -1 means start from the current time.
     */
    private long initialMillis = -1;
    /**
     * Set after show, cleared by both dismiss paths and returned by isShown.
     */
    private boolean shown = false;

    @Override
    public void dismiss() {
        shown =false ;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also cleared here because a dialog closed by back press or an outside touch reaches
        // onDismiss without going through dismiss().
        shown = false;
        super.onDismiss(dialog);
    }

    /**
     * Convert 24-hour time (HH:mm) to 12-hour time (hh:mm AM/PM)
     */
    public static String toTwelveHour(String time24) {
        // Parses with the default locale, so "14:05" becomes "02:05 PM" in an English locale; text
        // that fails to parse returns null instead of throwing.
        try {
            SimpleDateFormat input = new SimpleDateFormat("HH:mm");
            SimpleDateFormat output = new SimpleDateFormat("hh:mm a");

            Date date = input.parse(time24);
            return date != null ? output.format(date) : null;
        } catch (Exception e) {
            return null;       // fail safe
        }
    }

    public static String monthName(int month) {
        String[] months = new java.text.DateFormatSymbols().getMonths();
        // Month names come from the default locale and are indexed from 0, so 0 gives the first
        // month (January in English) and 11 the last; anything outside 0 to 11 returns the word
        // "invalid".
        return (month >= 0 && month <= 11) ?
                months[month] : "invalid";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        // -1 is the unset marker from the field default, so only a configured time replaces the
        // current one.
        if (initialMillis != -1) {
            c.setTimeInMillis(initialMillis);
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Date and time parts are both read from the same Calendar, but only one set is used,
        // depending on timeMode.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a time or date picker dialog and return it
        if (timeMode) {
            // The time picker follows the device's 12 or 24 hour setting, and both pickers pick a
            // dark or light theme from ThemeManager.
            return new TimePickerDialog(
                    getActivity(),
                    ThemeManager.isDark()
                            ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                            : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
                    this,
                    hour,
                    minute,
                    DateFormat.is24HourFormat(getActivity())
            );
        } else {
            DatePickerDialog dialog = new DatePickerDialog(
                    getActivity(),
                    ThemeManager.isDark()
                            ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                            : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
                    this,
                    year,
                    month,
                    day
            );

            // Sets the earliest selectable moment to one second before now, so dates before today
            // cannot be picked.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            return dialog;
        }
    }

    /**
     * Callback contract: month runs from 0 to 11, and the fields not picked in the current mode
     * arrive as -1.
     */
    public abstract static class DateTimeListener {
        public abstract void onDateTimeSet(final int requestCode, final int year, final int month, final int day, final int hour, final int minute);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        shown = true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // A date pick sends -1 for hour and minute; choosing the third month of a year, for
        // example, sends month 2.
        if (listener != null) {
            //Jan - 0, Dec - 11
            listener.onDateTimeSet(requestCode, year, month, day, -1, -1);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (listener != null) {
            // A time pick sends -1 for year, month and day, with hour in 0 to 23.
            listener.onDateTimeSet(requestCode, -1, -1, -1, hour, minute);
        }
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Stores all four settings at once; passing -1 as initialMillis starts the picker from the
     * current time.
     */
    public void configure(int requestCode, DateTimeListener listener, boolean timeMode, long initialMillis) {
        this.listener = listener;
        this.requestCode = requestCode;
        this.timeMode = timeMode;
        this.initialMillis = initialMillis;
    }
}
