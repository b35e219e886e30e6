/*
 * Builds a personal contact on one screen and saves it through the SDK. The user enters a name,
 * picks a phone type and adds numbers one at a time into the in-memory contact, and the screen
 * lists them grouped by type. Saving validates the inputs, hands the contact to
 * Moca.addPersonalContact, refreshes the SDK's personal contacts and opens the BuddyProfile
 * screen. The saved flag is shared by the add, save and discard paths, so a back press asks for
 * confirmation while added numbers are unsaved.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddPersonalContactFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Assigned in onAttach; getInstance and isActive read it.
	 */
	private static AddPersonalContactFragment instance = null;

	private EditText displayNameInput;
	private EditText phoneInput;
	private Spinner contactTypeSpinner;
	private LinearLayout detailContainer;
	private TextView homeHeader;
	private TextView workHeader;
	private TextView mobileHeader;
	private TextView otherHeader;
	private LinearLayout homeContainer;
	private LinearLayout workContainer;
	private LinearLayout mobileContainer;
	private LinearLayout otherContainer;

	/**
	 * Collects numbers across repeated Add presses. Its displayName is stored on the first add,
	 * and any later add or save under a different name is rejected.
	 */
	final private MocaSettings.PersonalContact contact = new MocaSettings.PersonalContact();

	/**
	 * Starts true so that leaving an untouched screen shows no dialog. addPhone sets it false, and
	 * a successful save or a confirmed discard sets it back to true.
	 */
	private boolean saved = true;

	private AlertDialog discardDialog = null;

	public AddPersonalContactFragment()
	{
		contentType = ChatHelper.ScreenType.AddPersonalContact;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.add_personal_contact_fragment, container, false);

		ScrollView root = (ScrollView) view.findViewById(R.id.apcfSvRoot);

		root.setBackgroundColor(MainActivity.getThemeColorAccent());

		displayNameInput = (EditText)view.findViewById(R.id.apcfEtDisplayName);
		phoneInput = (EditText)view.findViewById(R.id.apcfEtPhone);
		contactTypeSpinner = (Spinner)view.findViewById(R.id.apcfSpContactType);

		List<String> spinnerArray =  new ArrayList<String>();
		spinnerArray.add("Home");
		spinnerArray.add("Work");
		spinnerArray.add("Mobile");
		spinnerArray.add("Other");

		ArrayAdapter<String > spinnerAdapter = new ArrayAdapter<String>(
				MainActivity.getInstance(), android.R.layout.simple_spinner_item, spinnerArray);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contactTypeSpinner.setAdapter(spinnerAdapter);

		Button btnAdd = (Button)view.findViewById(R.id.apcfBtnAdd);

		detailContainer = (LinearLayout)view.findViewById(R.id.apcfLlDetailContainer);
		// Stays hidden until refreshPhoneViews finds at least one number.
		detailContainer.setVisibility(View.GONE);

		homeHeader = (TextView)view.findViewById(R.id.apcfTvDetailHeaderHome);
		workHeader = (TextView)view.findViewById(R.id.apcfTvDetailHeaderWork);
		mobileHeader = (TextView)view.findViewById(R.id.apcfTvDetailHeaderMobile);
		otherHeader = (TextView)view.findViewById(R.id.apcfTvDetailHeaderOther);

		homeContainer = (LinearLayout)view.findViewById(R.id.apcfLlContainerHome);
		workContainer = (LinearLayout)view.findViewById(R.id.apcfLlContainerWork);
		mobileContainer = (LinearLayout)view.findViewById(R.id.apcfLlContainerMobile);
		otherContainer = (LinearLayout)view.findViewById(R.id.apcfLlContainerOther);

		Button btnSave = (Button)view.findViewById(R.id.apcfBtnSave);

		// With this button gone, saving is done through the options menu item, which also calls
		// saveContact.
		btnSave.setVisibility(View.GONE);

		btnAdd.setOnClickListener(this);
		btnSave.setOnClickListener(this);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// This menu item id serves as Save here; onPrepareOptionsMenu retitles it.
		if(item.getItemId() == R.id.action_schedule_meeting_create)
		{
			String toastMsg = saveContact();

			if(TextUtils.isEmpty(toastMsg))
			{
				// saveContact has already saved and opened the profile screen, so a toast appears
				// only if refreshing the SDK contact list fails.
				if(Moca.instance().getPersonalContacts() != MOCA_STATUS_CODE.MOCA_STATUS_OK)
				{
					toastMsg = LanguageManager.getLocalized("W107","Unable to process. Try again later");
				}
				else
				{
					return true;
				}
			}

			// toastMsg is either a validation message or the W107 failure text.
			ToastHelper.showToastWithDuration(toastMsg, contentType.ordinal());

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onPrepareOptionsMenu (Menu menu)
	{
		MenuItem saveItem = menu.findItem(R.id.action_schedule_meeting_create).setVisible(true);
		saveItem.setTitle(LanguageManager.getLocalized("","Save"));
	}

	@Override
	public void onClick(View v)
	{
		String toastMsg = null;

		switch(v.getId())
		{
			case R.id.apcfBtnAdd:
			{
				toastMsg = addPhone();

				// An empty message means the number was accepted and the list redrawn.
				if(TextUtils.isEmpty(toastMsg))
				{
					// success, don't show a message as at least 1 number has been added
					return;
				}

				break;
			}

			case R.id.apcfBtnSave:
			{
				toastMsg = saveContact();

				if(TextUtils.isEmpty(toastMsg))
				{
					if(Moca.instance().getPersonalContacts() != MOCA_STATUS_CODE.MOCA_STATUS_OK)
					{
						toastMsg = LanguageManager.getLocalized("W107","Unable to process. Try again later");
					}
					else
					{
						// saved
						return;
					}
				}

				break;
			}

			default:
				// Clicks from any other view show no toast.
				return;
		}

		ToastHelper.showToastWithDuration(toastMsg, contentType.ordinal());
	}

	private String addPhone()
	{
		String toastMsg = null;

		final String displayName = displayNameInput.getText().toString();
		final String phone = phoneInput.getText().toString();
		final String phoneType = contactTypeSpinner.getSelectedItem().toString();

		if(TextUtils.isEmpty(displayName))
		{
			toastMsg = LanguageManager.getLocalized("","Enter valid name");
		}
		else if(!TextUtils.isEmpty(contact.displayName) && !contact.displayName.equals(displayName))
		{
			toastMsg = LanguageManager.getLocalized("","Name mismatch with current contact");
		}
		else if(TextUtils.isEmpty(phone) || !isValidPhone(phone))
		{
			toastMsg = LanguageManager.getLocalized("","Enter valid phone");
		}

		if(TextUtils.isEmpty(toastMsg))
		{
			// success, add it to the model
			contact.displayName = displayNameInput.getText().toString();
			// phoneType is the spinner label, such as "Work"; refreshPhoneViews lowercases it to
			// choose the group.
			MocaSettings.PhoneInfo phoneInfo = new MocaSettings.PhoneInfo(phoneType, phone);
			contact.add(phoneInfo);

			// flag that the contact hasn't been saved yet
			saved = false;

			// Redraws before clearing. clearInputs keeps the name field, so the next add passes
			// the mismatch check.
			refreshPhoneViews();

			clearInputs();
		}

		return toastMsg;
	}

	private String saveContact()
	{
		String toastMsg = null;

		// update the contact
		final String displayName = displayNameInput.getText().toString();
		final String phone = phoneInput.getText().toString();

		if(TextUtils.isEmpty(displayName))
		{
			toastMsg = LanguageManager.getLocalized("","Enter valid name");
		}
		else if(!TextUtils.isEmpty(contact.displayName) && !contact.displayName.equals(displayName))
		{
			toastMsg = LanguageManager.getLocalized("","Name mismatch with current contact");
		}
		else if(!TextUtils.isEmpty(phone))
		{
			toastMsg = addPhone();
		}
		else if(contact.numbers.size() == 0)
		{
			// not adding a number
			toastMsg = LanguageManager.getLocalized("","Enter valid phone");
		}

		if(TextUtils.isEmpty(toastMsg))
		{
			contact.displayName = displayNameInput.getText().toString();

			// save it
			if(Moca.instance().addPersonalContact(contact) != MOCA_STATUS_CODE.MOCA_STATUS_OK)
			{
				toastMsg = LanguageManager.getLocalized("W107","Unable to process. Try again later");
			}
			else
			{
				saved = true;

				ChatHelper.Contact contactDesc = new ChatHelper.Contact();
				// Both fields take the contact's name; the numbers are carried in phoneNumbers.
				contactDesc.displayName = contactDesc.mobileNo = contact.displayName;

				for (MocaSettings.PhoneInfo phoneInfo : contact.numbers)
				{
					// Each collected PhoneInfo is wrapped for the profile screen.
					contactDesc.phoneNumbers.add(new ChatHelper.Contact.ContactNumber(phoneInfo));
				}

				contactDesc.setKind("personal");
				MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contactDesc);
			}
		}

		return toastMsg;
	}

	private void clearInputs()
	{
		phoneInput.setText("");
		// Position 0 is "Home".
		contactTypeSpinner.setSelection(0);
	}

	/**
	 * Returns true when it consumed the back press by showing the dialog, and false to let the
	 * caller continue normal back handling.
	 */
	public boolean handleBackPress()
	{
		if(!saved)
		{
			showDiscardDialog();
			return true;
		}
		return false;
	}

	private void showDiscardDialog()
	{
		// Prevents stacking a second dialog while one is already visible.
		if(discardDialog == null || !discardDialog.isShowing())
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.getInstance());

			alertBuilder.setTitle(LanguageManager.getLocalized("", "Discard changes?"));
			alertBuilder.setMessage(LanguageManager.getLocalized("", "Are you sure want to discard changes"));
			alertBuilder.setPositiveButton(LanguageManager.getLocalized("D19", "Yes"), (dialog, which) -> onDiscardConfirmed(dialog, which));
			alertBuilder.setNegativeButton(LanguageManager.getLocalized("D18", "No"), (dialog, which) -> onDiscardCancelled(dialog, which));

			discardDialog = alertBuilder.create();
			// Cancelling by back or an outside tap runs neither button callback. The stale
			// reference is then not showing, so the next back press builds a fresh dialog.
			discardDialog.setCancelable(true);
			discardDialog.show();
		}
	}

	private void dismissDialog()
	{
		if(discardDialog != null)
		{
			if(discardDialog.isShowing())
			{
				discardDialog.dismiss();
			}

			discardDialog = null;
		}
	}

	private void onDiscardConfirmed(DialogInterface dialog, int id)
	{
		dismissDialog();

		// Set before onBackPressed so that any handleBackPress call made during that navigation
		// returns false instead of reopening the dialog.
		saved = true;

		MainActivity.getInstance().onBackPressed();
	}

	private void onDiscardCancelled(DialogInterface dialog, int id)
	{
		dismissDialog();
	}

	private void refreshPhoneViews()
	{
		if(contact.numbers.size() > 0)
		{
			detailContainer.setVisibility(View.VISIBLE);
			detailContainer.setBackgroundColor(MainActivity.getThemeColorPrimary());

			// Emptying all four groups before re-adding every number keeps earlier entries from
			// appearing twice. Headers are only ever made visible here.
			homeContainer.removeAllViews();
			workContainer.removeAllViews();
			mobileContainer.removeAllViews();
			otherContainer.removeAllViews();

			for(int i = 0 ; i < contact.numbers.size() ; i++)
			{
				MocaSettings.PhoneInfo phoneInfo = contact.numbers.get(i);

				TextView label = new TextView(MainActivity.getInstance());
				label.setText(phoneInfo.number);
				label.setTextSize(20);

				// Any type other than home, work or mobile falls into the Other group.
				switch(phoneInfo.type.toLowerCase())
				{
					case "home":
						homeContainer.addView(label);
						homeHeader.setVisibility(View.VISIBLE);
						break;

					case "work":
						workContainer.addView(label);
						workHeader.setVisibility(View.VISIBLE);
						break;

					case "mobile":
						mobileContainer.addView(label);
						mobileHeader.setVisibility(View.VISIBLE);
						break;

					default:
						otherContainer.addView(label);
						otherHeader.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
		else
		{
			detailContainer.setVisibility(View.GONE);
		}
	}

	private boolean isValidPhone(String phone)
	{
		// Allows digits, plus, parentheses, whitespace and hyphens in any amount, including none.
		// For example "+1 (555) 123-4567" matches, while "555x1" fails on the x.
		final String rule = "[0-9+()\\s-]*";

		Pattern pattern = Pattern.compile(rule);
		Matcher matcher = pattern.matcher(phone);

		return matcher.matches();
	}

	@Override
	public void onAttach(Context activity)
	{
		// Registered before the base class attach runs.
		setInstance(this);

		super.onAttach(activity);
	}

	private static void setInstance(AddPersonalContactFragment instance)
	{
		AddPersonalContactFragment.instance = instance;
	}

	public static AddPersonalContactFragment getInstance()
	{
		return instance;
	}

	public static boolean isActive()
	{
		BaseFragment instance = getInstance();

		// False before the first attach, when instance is still null.
		return instance != null ? instance.isCurrentlyActive() : false;
	}
}
