/*
 * Shows and edits the Do Not Disturb settings, with switches, day and exception choice dialogs,
 * start and end time pickers and a hide-notifications toggle. onCreateView binds the views and
 * wires listeners. onStart swaps in the stored settings object and copies its values into the
 * views. Each user action then writes straight into that same settings object, and handleBack
 * saves the preferences. A static instance field exposes the most recently created fragment, and
 * at most one time picker is kept open at a time.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvino.triton.dialog.DateTimePickerFragment;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DoNotDisturbFragment extends BaseChatFragment implements View.OnClickListener
{
	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;
	private LinearLayout daysLayout;
	private LinearLayout allowExceptionsLayout;
	private LinearLayout hideNotifyLayout;

	private TextView startTimeLabel;
	private TextView endTimeLabel;
	private TextView daysLabel;
	private TextView allowExceptionsLabel;
	private TextView hideNotifyLabel;

	private TextView startTimeValue;
	private TextView endTimeValue;
	private TextView daysValue;
	private TextView allowExceptionsValue;
	private TextView hideNotifyValue;

	private SwitchCompat turnOnNowSwitch;
	private SwitchCompat scheduledSwitch;

	/**
	 * Set in onCreateView to the fragment whose view was most recently inflated, and read by
	 * getInstance and isFragmentActive; it is never cleared here.
	 */
	private static DoNotDisturbFragment instance = null;

	/**
	 * Index 0 is Sunday and index 6 is Saturday, matching the slots of dayChecks and
	 * settings.weekdays that selectedNames and the choice dialog pair with these names.
	 */
	private String[] dayNames = new String[] {LanguageManager.getLocalized("D216", "Sun"), LanguageManager.getLocalized("D217", "Mon"), LanguageManager.getLocalized("D218", "Tue"), LanguageManager.getLocalized("D219", "Wed"), LanguageManager.getLocalized("D220", "Thu"), LanguageManager.getLocalized("D221", "Fri"), LanguageManager.getLocalized("D222", "Sat")};
	/**
	 * Parallel to exceptionChecks and settings.allowExcept: three entries, indexed 0 to 2.
	 */
	private String[] exceptionNames = new String[] {LanguageManager.getLocalized("D223", "Calls"), LanguageManager.getLocalized("D61", "Messages"), LanguageManager.getLocalized("", "Events & Reminders")};

	/**
	 * Working copy edited by the open day dialog; it is replaced by a clone of settings.weekdays
	 * each time that dialog opens, and handed to settings only when OK is pressed.
	 */
	private boolean[] dayChecks = new boolean[] {false, false, false, false, false, false, false};
	private boolean[] exceptionChecks = new boolean[] {false, false, false};

	/**
	 * Holds the value the next tap on the hide row will store, so after loadSettings it is the
	 * inverse of settings.hideNotifications.
	 */
	private boolean hideNotifications = false;

	/**
	 * Replaced in onStart by the stored preferences object when one exists, so later edits change
	 * that stored object in place.
	 */
	private ChatHelper.DoNotDisturbSettings settings = new ChatHelper.DoNotDisturbSettings();
	/**
	 * The picker currently open, or null; onClick, onPause and onConfigurationChanged close it
	 * through dismissTimePicker.
	 */
	private DateTimePickerFragment timePicker = null;

	public DoNotDisturbFragment()
	{
		super();

		contentType = ChatHelper.ScreenType.DoNotDisturb;
	}

	/**
	 * Receives the picked time. Only hour and minute are used; the date is always today's, taken
	 * from Calendar.getInstance.
	 */
	private DateTimePickerFragment.DateTimeListener timeSetListener = new DateTimePickerFragment.DateTimeListener()
	{
		public void onDateTimeSet(int requestCode, int year, int month, int day, int hour, int minute)
		{
			Calendar c = Calendar.getInstance();

			switch (requestCode)
			{
			case 101: // start time
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				// Seconds and milliseconds are zeroed so the saved start is an exact minute of
				// today.
				settings.atMillis = c.getTimeInMillis();
				// The text is built as hour + ":" + minute without padding, so 9:05 is passed as
				// "9:5".
				startTimeValue.setText(DateTimePickerFragment.toTwelveHour(hour + ":" + minute));
				break;

			case 102: // end time
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				settings.endMillis = c.getTimeInMillis();

				// Only the time of day of the end and of the start is compared, whatever date the
				// start was saved on; an end at or before the start is shown as ending the next
				// day.
				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(settings.atMillis);
				// Example: start 22:00 gives 1320 minutes and end 06:30 gives 390; since 390 <=
				// 1320 the end is labelled as next day. Equal times, such as 08:00 and 08:00, also
				// count as next day.
				if(hour * 60 + minute <= start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE))
				{
					endTimeValue.setText(DateTimePickerFragment.toTwelveHour(hour + ":" + minute) + LanguageManager.getLocalized("", " Next day"));
				}
				else
				{
					endTimeValue.setText(DateTimePickerFragment.toTwelveHour(hour + ":" + minute));
				}
				break;
			}
		}
	};

	/**
	 * Closes the picker if it is showing and always drops the reference, so a new picker is built
	 * on the next time-row click.
	 */
	private void dismissTimePicker()
	{
		if(timePicker != null)
		{
			if(timePicker.isShown()) timePicker.dismiss();
			timePicker = null;
		}
	}

	/**
	 * Greys out the schedule rows when scheduling is off and restores the normal text colour when
	 * it is on. The dark theme uses its own pair of colours.
	 */
	private void updateScheduleState(boolean enabled)
	{
		int subColor = 0;
		int colorFontDisplayName=0;
		if(ThemeManager.isDark())
		{
			subColor = AppUtils.getThemeColor(R.color.darkThemeDisplaySubTextColor);
			colorFontDisplayName = AppUtils.getThemeColor(R.color.darkThemeDisplayTextColor);
		}
		else
		{
			colorFontDisplayName = AppUtils.getThemeColor(R.color.colorFontDisplayName);
			subColor  = AppUtils.getThemeColor(R.color.colorFontLastMsg);
		}
		daysLabel.setTextColor(enabled ? colorFontDisplayName: subColor );

		allowExceptionsLabel.setTextColor(enabled ? colorFontDisplayName: subColor );
		startTimeLabel.setTextColor(enabled ? colorFontDisplayName: subColor );
		endTimeLabel.setTextColor(enabled ? colorFontDisplayName: subColor );
		hideNotifyLabel.setTextColor(enabled ? colorFontDisplayName: subColor );

		// Disabled rows do not deliver clicks, so onClick cannot open a dialog or picker for them
		// while scheduling is off.
		daysLayout.setEnabled(enabled);
		startTimeLayout.setEnabled(enabled);
		endTimeLayout.setEnabled(enabled);
		hideNotifyLayout.setEnabled(enabled);
		allowExceptionsLayout.setEnabled(enabled);
	}

	/**
	 * Must run before loadSettings, updateScheduleState or onClick, since those dereference the
	 * view fields assigned here.
	 */
	private void bindViews(View rootView)
	{
		ScrollView svRoot = (ScrollView)rootView.findViewById(R.id.dndfSvRoot);

		TextView tvTurnOn = (TextView)rootView.findViewById(R.id.dndfTvLabelDNDText);
		turnOnNowSwitch = (SwitchCompat) rootView.findViewById(R.id.dndfSwTurnOnNow);
		scheduledSwitch = (SwitchCompat)rootView.findViewById(R.id.dndfSwTurnOnScheduled);
		TextView tvTurnOnScheduledLabel = (TextView)rootView.findViewById(R.id.dndfTvLabelTurnOnAsScheduled);
		TextView tvTurnOnScheduledText = (TextView)rootView.findViewById(R.id.dndfTvTurnOnAsScheduled);
		daysLabel = (TextView)rootView.findViewById(R.id.dndfTvLabelDays);
		daysValue = (TextView)rootView.findViewById(R.id.dndfTvDays);
		endTimeLabel = (TextView)rootView.findViewById(R.id.dndfTvLabelEndTime);
		endTimeValue = (TextView)rootView.findViewById(R.id.dndfTvEndTime);
		startTimeLabel = (TextView)rootView.findViewById(R.id.dndfTvLabelStartTime);
		startTimeValue = (TextView)rootView.findViewById(R.id.dndfTvStartTime);
		allowExceptionsLabel = (TextView)rootView.findViewById(R.id.dndfTvLabelAllowExceptions);
		allowExceptionsValue = (TextView)rootView.findViewById(R.id.dndfTvAllowExceptions);
		hideNotifyLabel = (TextView)rootView.findViewById(R.id.dndfTvLabelHideNotify);
		hideNotifyValue = (TextView)rootView.findViewById(R.id.dndfTvHideNotify);
		daysLayout = (LinearLayout)rootView.findViewById(R.id.dndfLlDays);
		startTimeLayout = (LinearLayout)rootView.findViewById(R.id.dndfLlStarTime);
		endTimeLayout = (LinearLayout)rootView.findViewById(R.id.dndfLlEndTime);
		allowExceptionsLayout = (LinearLayout)rootView.findViewById(R.id.dndfLlAllowExceptions);
		hideNotifyLayout = (LinearLayout)rootView.findViewById(R.id.dndfLlHideNotify);


		tvTurnOn.setText(LanguageManager.getLocalized("", "Silence all calls, alerts and media sound. You can allow exceptions."));
		daysLabel.setText(LanguageManager.getLocalized("", "Days"));
		startTimeLabel.setText(LanguageManager.getLocalized("V237", "Start time"));
		endTimeLabel.setText(LanguageManager.getLocalized("V238", "End time"));
		allowExceptionsLabel.setText(LanguageManager.getLocalized("", "Allow exceptions"));
		hideNotifyLabel.setText(LanguageManager.getLocalized("", "Hide visual notifications"));
		daysValue.setText(LanguageManager.getLocalized("D241", "None"));

		turnOnNowSwitch.setText(LanguageManager.getLocalized("V234", "Turn on now"));
		tvTurnOnScheduledLabel.setText(LanguageManager.getLocalized("V235", "Turn on as scheduled"));
		tvTurnOnScheduledText.setText(LanguageManager.getLocalized("", "Turn Do not disturb on and off automatically at scheduled times."));



		turnOnNowSwitch.setTextColor(MainActivity.getDisplayNameColor());
		tvTurnOnScheduledLabel.setTextColor(MainActivity.getDisplayNameColor());

		daysLayout.setOnClickListener(this);
		startTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		allowExceptionsLayout.setOnClickListener(this);
		hideNotifyLayout.setOnClickListener(this);

		svRoot.setBackgroundColor(MainActivity.getThemeColorAccent());

		// Both switch listeners write into settings, so every later setChecked call, including
		// those in loadSettings, also updates settings when the state changes.
		turnOnNowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTurnOnNowChanged(buttonView, isChecked));
		scheduledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onScheduledChanged(buttonView, isChecked));

	}

	/**
	 * Joins the names whose check flag is set, in index order. checks must be no longer than the
	 * matching names array, or the lookup runs past its end.
	 */
	private String selectedNames(boolean forDays, boolean[] checks)
	{
		List<String> selectedNames = new ArrayList<String>();
		String[] names = forDays ? dayNames : exceptionNames;

		for(int i = 0; i < checks.length; i ++)
		{
			if(checks[i])
			{
				selectedNames.add(names[i]);
			}
		}

		// Example: Mon and Fri checked gives the list text "[Mon, Fri]", and stripping the
		// brackets leaves "Mon, Fri". With nothing checked, "[]" becomes empty and "None" is
		// returned.
		String retval = selectedNames.toString().replaceAll("[\\[\\](){}]", "");
		return TextUtils.isEmpty(retval) ? "None" : retval;
	}

	public static DoNotDisturbFragment getInstance()
	{
		return instance;
	}

	/**
	 * Reports false when no fragment view has been created yet; otherwise it defers to the base
	 * class.
	 */
	public static boolean isFragmentActive()
	{
		return instance == null ? false : instance.isCurrentlyActive();
	}

	/**
	 * Turning the main switch on only enables the scheduled switch and does not check it.
	 */
	private void onTurnOnNowChanged(CompoundButton buttonView, boolean isChecked)
	{
		settings.isOn = isChecked;
		scheduledSwitch.setEnabled(isChecked);

		if(!isChecked)
		{
			// Unchecking fires onScheduledChanged, which clears settings.isScheduledOn and greys
			// out the schedule rows.
			scheduledSwitch.setChecked(false);
		}
	}

	private void onScheduledChanged(CompoundButton buttonView, boolean isChecked)
	{
		settings.isScheduledOn = isChecked;
		updateScheduleState(isChecked);
	}

	private void onMultiChoiceChanged(boolean forDays, DialogInterface dialog, int which, boolean isChecked)
	{
		if(forDays)
		{
			dayChecks[which] = isChecked;
		}
		else
		{
			exceptionChecks[which] = isChecked;
		}
	}

	/**
	 * Runs only for the OK button; closing the dialog any other way leaves the edited clone unused
	 * and settings unchanged.
	 */
	private void onPickerConfirmed(boolean forDays, DialogInterface dialog, int which)
	{
		dialog.dismiss();

		if(forDays)
		{
			// This assigns the array reference, not a copy, so the fragment and settings share one
			// array until the dialog is opened again with a fresh copy.
			settings.weekdays = dayChecks;
			daysValue.setText(selectedNames(true, settings.weekdays));
		}
		else
		{
			settings.allowExcept = exceptionChecks;
			allowExceptionsValue.setText(selectedNames(false, settings.allowExcept));
		}
	}

	/**
	 * Copies settings into the views, then points the working arrays at the settings arrays.
	 * onClick replaces them with clones before any dialog edits them.
	 */
	private void loadSettings()
	{
		turnOnNowSwitch.setChecked(settings.isOn);
		scheduledSwitch.setChecked(settings.isScheduledOn);
		scheduledSwitch.setEnabled(settings.isOn);
		updateScheduleState(settings.isScheduledOn);

		daysValue.setText(selectedNames(true , settings.weekdays));
		allowExceptionsValue.setText(selectedNames(false, settings.allowExcept));
		startTimeValue.setText(AppUtils.formatCustom("hh:mm a", settings.atMillis));
		endTimeValue.setText(AppUtils.formatCustom("hh:mm a", settings.endMillis));
		// Shows "Off" when hideNotifications is true, the same mapping the hide-row click uses.
		hideNotifyValue.setText(LanguageManager.getLocalized("", settings.hideNotifications == true ? "Off" : "On"));

		hideNotifications = !settings.hideNotifications;
		dayChecks = settings.weekdays;
		exceptionChecks = settings.allowExcept;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.do_not_disturb_fragment, container, false);
		// Registered before bindViews, so getInstance returns this fragment even while its views
		// are still being bound.
		setInstance(this);

		setHasOptionsMenu(false);

		bindViews(view);

		return view;
	}

	private static void setInstance(DoNotDisturbFragment instance)
	{
		DoNotDisturbFragment.instance = instance;
	}

	/**
	 * checks is handed to the dialog as its initial state and is the same array that
	 * onMultiChoiceChanged updates, so callers pass a fresh clone.
	 */
	private void showChoiceDialog(boolean forDays, boolean[] checks, String[] names)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setMultiChoiceItems(names, checks, (dialog, which, isChecked) -> onMultiChoiceChanged(forDays, dialog, which, isChecked));
		// The OK button is attached as the negative button and leads to onPickerConfirmed.
		builder.setNegativeButton(LanguageManager.getLocalized("D27", "OK"), (dialog, which) -> onPickerConfirmed(forDays, dialog, which));
		builder.setTitle(LanguageManager.getLocalized(forDays ? "D215" : "", forDays  ? "Pick up days" : "Allow Exceptions"));
		builder.show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Keeps a picker from staying open over a fragment that is no longer in front.
		dismissTimePicker();
	}

	@Override
	public void onStart()
	{
		// The settings object is replaced with the stored one; when it is null, the current object
		// is kept, loadSettings is skipped and the views keep the texts set in bindViews.
		ChatHelper.DoNotDisturbSettings stored = SettingsManager.getInstance().getPrefs().notifications.dnd;

		if(stored != null)
		{
			settings = stored;
			loadSettings();
		}

		MainActivity.getInstance().applyTitleAndHide(true, LanguageManager.getLocalized("", "Do Not Disturb"), null);

		super.onStart();
	}

	@Override
	public void onClick(View v)
	{
		// Any row click first closes an open picker, so at most one picker exists at a time.
		dismissTimePicker();

		// A new picker is built only for the two time rows, which are the only cases that use it.
		if(v.getId() == R.id.dndfLlEndTime || v.getId() == R.id.dndfLlStarTime)
		{
			timePicker = new DateTimePickerFragment();
		}

		switch(v.getId())
		{
		case R.id.dndfLlDays:

			// Cloning means ticks made in the dialog touch only dayChecks until OK is pressed.
			// settings.weekdays must be non-null here.
			showChoiceDialog(true, dayChecks = settings.weekdays.clone(), dayNames);

			break;

		case R.id.dndfLlAllowExceptions:

			showChoiceDialog(false, exceptionChecks = settings.allowExcept.clone(), exceptionNames);

			break;

		case R.id.dndfLlEndTime:

			timePicker.configure(102, timeSetListener, true, -1L);

			timePicker.show(MainActivity.getInstance().getSupportFragmentManager(), "TimePicker");

			break;

		case R.id.dndfLlHideNotify:

			// Trace: with settings.hideNotifications false, the field is true, so the tap shows
			// "Off", stores true in settings and sets the field to false. The next tap shows "On"
			// and stores false.
			hideNotifyValue.setText(LanguageManager.getLocalized( hideNotifications == true ? "D31" : "", hideNotifications == true ? "Off" : "On"));
			hideNotifications = !(settings.hideNotifications = hideNotifications);
			break;

		case R.id.dndfLlStarTime:

			timePicker.configure(101, timeSetListener, true, -1L);

			timePicker.show(MainActivity.getInstance().getSupportFragmentManager(), "TimePicker");

			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The picker is closed before the configuration change is handled, and the reference is
		// dropped.
		dismissTimePicker();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Always returns false, so the caller still carries out its own back handling after the
	 * preferences are saved.
	 */
	public boolean handleBack()
	{
		boolean handled = false;

		SettingsManager.getInstance().savePrefs();

		return handled;
	}
}
