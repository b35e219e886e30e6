/*
 * Shows the user's contacts in an expandable list under three tabs (domain, personal, device),
 * taking each tab's list from AppController, filtering it through BuddyListAdapter for search, and
 * sending taps to a profile or dialer screen. Most changes funnel into loadTab: it creates the
 * adapter lazily, records the tab, lets reloadContacts pick and optionally sort the list, applies
 * the search filter, sets the empty and no-result views, refreshes the adapter 250 ms later and
 * restores saved list state. onStart binds listeners and loads the current tab; onPause collapses
 * groups, closes the login dialog and saves list state in AppController under contentType. The tab
 * and sort flag are static, so they outlive a single fragment and are reachable from the static
 * helpers through the instance set in onAttach.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.nativeapp.NativeContactsHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Always one of the TAB_ constants below; being static, the last chosen tab is reused when a
	 * new fragment starts and is read by toggleSort.
	 */
	private static       String          tabMode            = "domain";
	/**
	 * Flipped by toggleSort; when true, reloadContacts sorts the non-empty list by sortOrder.
	 */
	private static       boolean         sortEnabled        = false;
	/**
	 * Set in onAttach; the static helpers check it for null before using it.
	 */
	private static       ContactsFragment instance           = null;
	private static final String          TAB_DOMAIN         = "domain";
	private static final String          TAB_PERSONAL       = "personal";
	private static final String          TAB_DEVICE         = "device";
	/**
	 * Passed to PermissionHelper for the device tab and matched in onPermissionResult to retry the
	 * tab click.
	 */
	private static final int REQUESTCODE_PERMISSIONS_CONTACTS = 2022;
	private final Handler          handler            = new Handler();
	private       TextView         noResultsView;
	private       TextView         noContactsView;
	private       Dialog           loginDialog;
	private       ExpandableListView contactsList;
	private       BuddyListAdapter contactAdapter     = null;
	private       TextView         domainTab;
	private       TextView         personalTab;
	private       TextView         deviceTab;
	private       Button           addPersonalButton;
	/**
	 * Refers to whatever list AppController returned for the current tab; Collections.sort and
	 * clear act on this list object itself.
	 */
	private List<ChatHelper.Contact> contacts            = new ArrayList<>();
	private boolean                 searchMode          = false;
	/**
	 * Search state set by setSearch and handed to applyFilter on every loadTab.
	 */
	private String                  searchQuery = "";

	public ContactsFragment()
	{
		// Also the key under which this screen's list state is saved and restored in
		// AppController.
		contentType = ChatHelper.ScreenType.Contacts;
	}

	/**
	 * Uses the size of the unfiltered contacts list as the number of groups to collapse.
	 */
	private void collapseAllGroups()
	{
		// Collapse all groups
		int count = contacts.size();
		for(int i = 0; i< count; i++)
			contactsList.collapseGroup(i);
	}

	private void dismissLoginDialog() {
		if (loginDialog != null) {
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			loginDialog = null;
		}
	}

	public static ContactsFragment getInstance() {
		return instance;
	}

	public static boolean isCreated() {
		return instance != null;
	}

	public static boolean isActive() {
		return isContactsVisible();
	}

	/**
	 * Tapping the Contacts tab again brings the list back to its top with every group collapsed.
	 */
	public static void onTabReselected() {
		// A static call can arrive before onCreateView has found the list, hence the view check as
		// well as the instance check.
		if (instance != null && instance.contactsList != null) {
			instance.collapseAllGroups();
			instance.contactsList.setSelection(0);
		}
	}

	private void updateTabStyles()
	{
		// The active tab gets the main text colour and bold type, the other two light grey and the
		// default typeface.
		domainTab.setTextColor(tabMode.equals(TAB_DOMAIN) ? MainActivity.getMainTextColor() : Color.LTGRAY);
		personalTab.setTextColor(tabMode.equals(TAB_PERSONAL) ? MainActivity.getMainTextColor() : Color.LTGRAY);
		deviceTab.setTextColor(tabMode.equals(TAB_DEVICE) ? MainActivity.getMainTextColor() : Color.LTGRAY);

		domainTab.setTypeface(tabMode.equals(TAB_DOMAIN) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		personalTab.setTypeface(tabMode.equals(TAB_PERSONAL) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		deviceTab.setTypeface(tabMode.equals(TAB_DEVICE) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	public static boolean isContactsVisible()
	{
		return instance == null ? false : instance.isCurrentlyActive();
	}

	private boolean onGroupClick(ExpandableListView             parent, View v, int groupPosition, long id)
	{
		// Saving scroll and expansion state before leaving lets loadTab restore the list position
		// on return.
		AppController.getInstance().saveState(contentType, contactsList.onSaveInstanceState());
		ChatHelper.Contact thread = contactAdapter.getGroup(groupPosition);
		ChatHelper.ScreenType cType = ChatHelper.ScreenType.BuddyProfile;
		Object      data = thread;

		// Device contacts open the dialer with the phone number as data; other tabs open the
		// profile with the contact object.
		if(tabMode.equals(TAB_DEVICE)) {
			data = thread.mobileNo;
			cType = ChatHelper.ScreenType.Dialer;
		}
		else {
			if(thread.hasProfile()) {
				cType = ChatHelper.ScreenType.BuddyProfile;
			}
			else {
				AppController.getInstance().saveState(contentType, contactsList.onSaveInstanceState());
				boolean     dir  = thread.isGroup;

				// Returning false hands the click back to ExpandableListView, so a contact without
				// a profile simply expands or collapses.
				return false;
			}
		}
		MainActivity.getInstance().showScreen(cType, data);
		return true;
	}

	private void refreshAdapter()
	{
		contactAdapter.notifyDataSetChanged();
	}

	private void reloadContacts()
	{
		updateTabStyles();
		// An unknown mode falls through to the default label, which shares the domain branch.
		switch (tabMode)
		{
			case TAB_DOMAIN:
			default:
				contacts = AppController.getInstance().getContacts(false);
				break;
			case TAB_PERSONAL:
				contacts = AppController.getInstance().getPersonalContacts();
				break;
			case TAB_DEVICE:
				contacts = AppController.getInstance().getDeviceContacts();
				break;
		}

		// An empty list hides the list view; loadTab's else branch makes it visible again on the
		// next load with contacts.
		if(contacts.size() == 0)
		{
			contactsList.setVisibility(View.GONE);
			noContactsView.setVisibility(View.VISIBLE);
			noResultsView.setVisibility(View.GONE);
		}
		else if(sortEnabled)
		{
			Collections.sort(contacts, new ContactComparator());
		}


	}

	private void bindListeners()
	{
		domainTab.setOnClickListener(this);
		personalTab.setOnClickListener(this);
		deviceTab.setOnClickListener(this);
		addPersonalButton.setOnClickListener(this);

		contactsList.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(parent, v, groupPosition, id));
		// Keeps one group open: expanding 2 then 5 collapses 2 and stores 5. A new listener with
		// previousGroup 0 is created on every onStart.
		contactsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			int previousGroup = 0;
			@Override
			public void onGroupExpand(int i) {
                                                                 /* expand only current group.*/
                if (previousGroup != -1 && i != previousGroup) {
                    contactsList.collapseGroup(previousGroup);
                                                     }

                previousGroup = i;

			}
                                         });

    }

    private static void setInstance(ContactsFragment val){
        instance = val;
    }

	public static void toggleSort()
	{
		// Reloads at once only while the fragment is active; otherwise the next loadTab picks up
		// the new flag.
		sortEnabled = !sortEnabled;

		if(instance != null && instance.isCurrentlyActive()) {
			instance.loadTab(tabMode);
		}
	}

	private void loadTab(String mode)
	{
		// The adapter is created once; the null group indicator hides the default expand arrow.
		if(contactAdapter == null) {
			contactAdapter = new BuddyListAdapter(getActivity());
			contactsList.setAdapter(contactAdapter);
			contactsList.setGroupIndicator(null);// prevent default arrow from appearing
		}

		// Must be set before reloadContacts, which switches on it.
		tabMode = mode;
		reloadContacts();
		try
		{
			// applyFilter returns a count; "No results" appears only when searching with a
			// non-empty query and the count is 0, e.g. query "zz" matching none.
			int result = contactAdapter.applyFilter(contacts, searchMode, searchQuery);
			if(searchMode && result == 0 && !searchQuery.isEmpty())
			{
				noResultsView.setVisibility(View.VISIBLE);
				noResultsView.setText(LanguageManager.formatString("", "No results found for '%s'", searchQuery));
			}
			else
			{
				contactsList.setVisibility(View.VISIBLE);
				noResultsView.setVisibility(View.GONE);
				if (tabMode.equals(TAB_PERSONAL))
					addPersonalButton.setVisibility(View.VISIBLE);
				else
					addPersonalButton.setVisibility(View.GONE);
			}
			// The adapter is refreshed 250 ms later through the handler rather than immediately.
			handler.postDelayed(() -> {
				refreshAdapter();
			}, 250);

			// Set again from the unfiltered list size, after the branches above.
			noContactsView.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);

			//restore state of views
			Parcelable lastState = AppController.getInstance().getSavedState(contentType);
			if(lastState != null)
				contactsList.onRestoreInstanceState(lastState);
		}
		catch (Exception ignore)
		{}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View convertView = inflater.inflate(R.layout.contacts_fragment, container, false);


		RelativeLayout rlRoot  = (RelativeLayout) convertView.findViewById(R.id.cntfRlRoot);
		LinearLayout   llTabs  = (LinearLayout) convertView.findViewById(R.id.cntfLlTabs);
		domainTab     = (TextView) convertView.findViewById(R.id.cntfTvTabDomain);
		personalTab   = (TextView) convertView.findViewById(R.id.cntfTvTabPersonal);
		deviceTab     = (TextView) convertView.findViewById(R.id.cntfTvTabDevice);
		// The tab bar appears only for PSTN-enabled profiles, as three equal-weight tabs sharing
		// one LayoutParams object; otherwise it is hidden and tabMode is left unchanged.
		if(MainActivity.accountInfo.profile.isPstnEnabled) {
			llTabs.setWeightSum(3);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;
			params.setMarginEnd(3);
			domainTab.setLayoutParams(params);
			personalTab.setLayoutParams(params);
			deviceTab.setLayoutParams(params);
		}
		else {
			llTabs.setVisibility(View.GONE);
		}
		contactsList = (ExpandableListView) convertView.findViewById(R.id.cntfLvContacts);
		noResultsView = (TextView) convertView.findViewById(R.id.cntfTvNoResultsFound);
		noContactsView = (TextView) convertView.findViewById(R.id.cntfTvNoContacts);
		addPersonalButton = (Button) convertView.findViewById(R.id.cntfBtnAddPersonalContact);

		rlRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
		llTabs.setBackgroundColor(MainActivity.getSecondaryColor());
		contactsList.setBackgroundColor(MainActivity.getThemeColorAccent());
		noContactsView.setBackgroundColor(MainActivity.getThemeColorAccent());

		noContactsView.setTextColor(MainActivity.getDisplayNameColor());
		noResultsView.setTextColor(MainActivity.getDisplayNameColor());
		return convertView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Domain and personal sync return silently when Moca reports OK and fall through to the
		// "Try again later" toast otherwise; the device tab reloads and never shows the toast.
		if (item.getItemId() == R.id.action_sync_contacts)
		{
			//User clicked on sync contacts
			switch (tabMode)
			{
				case TAB_DOMAIN:
					if(Moca.instance().synchronizeContacts(true) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						return true;
					}
					break;
				case TAB_PERSONAL:
					if(Moca.instance().getPersonalContacts() == MOCA_STATUS_CODE.MOCA_STATUS_OK)
					{
						return true;
					}
					break;
				case TAB_DEVICE:
					AppUtils.loadDeviceContacts();
					return true;
				default:
					return true;
			}

			//couldn't perform task
			ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W106", "Try again later"), -1);
			return true;
		}

        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Groups are collapsed before the state is saved, so the saved state holds them collapsed.
		collapseAllGroups();

		dismissLoginDialog();

		//save state of views
		AppController.getInstance().saveState(contentType, contactsList.onSaveInstanceState());
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Listeners are bound on every start, then the current tab loads and its groups collapse.
		bindListeners();
		loadTab(tabMode);

		collapseAllGroups();
	}

	public void setSearch(boolean enable, String query)
	{
		searchMode = enable;
		searchQuery = query;
		loadTab(tabMode);

		// Leaving search collapses everything that was expanded while filtering.
		if(!searchMode)
			collapseAllGroups();
	}

	public void search(boolean enable, String query)
	{
		setSearch(enable, query);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.cntfTvTabDomain:
				loadTab(TAB_DOMAIN);
				break;
			case R.id.cntfTvTabPersonal:
				loadTab(TAB_PERSONAL);
				break;
			case R.id.cntfTvTabDevice:
				// Both READ and WRITE contacts are required; if either is missing both are
				// requested and the tab is not loaded yet.
				if(!(PermissionHelper.checkPermission(Permission.READ_CONTACTS, false)&&PermissionHelper.checkPermission(Permission.WRITE_CONTACTS, false))){
					PermissionHelper.requestPermissions(REQUESTCODE_PERMISSIONS_CONTACTS, Permission.READ_CONTACTS,Permission.WRITE_CONTACTS);
					return;
				}
				List<ChatHelper.Contact> deviceContacts = AppController.getInstance().getDeviceContacts();
				// Loads from the device only when the cached list exists and is empty, and stores
				// the result only if it is non-empty; a null cached list skips loading.
				if(deviceContacts != null && deviceContacts.size() == 0) {
					deviceContacts = AppUtils.loadDeviceContacts();

					if (deviceContacts.size() != 0) {
						AppController.getInstance().setDeviceContacts(deviceContacts);
					}
				}

				NativeContactsHelper.syncContacts(false);
				loadTab(TAB_DEVICE);

				break;
			case R.id.cntfBtnAddPersonalContact:
				MainActivity.getInstance().showScreen(ChatHelper.ScreenType.AddPersonalContact);
				break;

		}
	}

	public void onPermissionResult(int requestCode)
	{
		// performClick runs onClick again, so permissions are checked anew before the device tab
		// loads.
		if(requestCode == REQUESTCODE_PERMISSIONS_CONTACTS)
			deviceTab.performClick();
	}

	public void toggleDragMode(MenuItem item)
	{
		// The drag long-click listener is installed only while the item is checked and removed
		// when it is unchecked.
		item.setChecked(!item.isChecked());

		contactsList.setOnItemLongClickListener(
				!item.isChecked() ? null
						:	(parent, view, position, id) ->
				{
					// The drag carries empty clip data; only the shadow of the pressed view is
					// shown.
					ClipData data         = ClipData.newPlainText("", "");
					View.DragShadowBuilder shadow     = new View.DragShadowBuilder(view);
					view.startDrag(data, //data to be dragged
							shadow, //drag shadow builder
							null, //local data about the drag and drop operation
							0 //no needed flags
					);

					return true;
				});
		// The adapter is set again and refreshed after the listener change.
		contactsList.setAdapter(contactAdapter);
		contactAdapter.notifyDataSetChanged();
	}

	public void showLoginAsDialog() {
		List<ChatHelper.AccountInfo> accounts = TritonMocaListener.getInstance().getAccounts();
		// With fewer than two accounts there is no other account to offer.
		if(accounts.size() < 2)
			return;

		final List<ChatHelper.AccountInfo> otherAccounts = new ArrayList<>();
		for(ChatHelper.AccountInfo acc : accounts) {
			if(MainActivity.isOwnUser(acc.getLoginId()))
				continue;

			otherAccounts.add(acc);
		}

		String[] accountDisplayNames = new String[otherAccounts.size()];
		for(int i = 0; i< otherAccounts.size(); i++)
		{
			MOCA_LOGIN_USER user = otherAccounts.get(i);
			// Entries are numbered from 1, e.g. "1) Name [number]", in the same order as
			// otherAccounts so the tapped index maps straight back.
			accountDisplayNames[i] = (i+1) + ") " + user.displayName + " [" + user.mobileNo + "]";
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

		builder.setTitle(LanguageManager.getLocalized("", "Login as"));

		// Moca is deactivated before switchUser; pendingUser is set only when the switch reports
		// OK.
		builder.setItems(accountDisplayNames, (dialogInterface, index) -> {
			MainActivity.getInstance().deactivateMoca();
			ChatHelper.AccountInfo selectedAcc = otherAccounts.get(index);

			if(Moca.instance().switchUser(selectedAcc.getLoginId()) == MOCA_STATUS_CODE.MOCA_STATUS_OK)
			{
				RegistrationFragment.pendingUser = selectedAcc;
			}
		});

		// Kept in the field so onPause can dismiss it through dismissLoginDialog.
		loginDialog = builder.create();
		loginDialog.setCanceledOnTouchOutside(true);
		loginDialog.show();

		// Window tinting happens after show.
		ThemeManager.getInstance().tintWindow(loginDialog.getWindow());
	}

	@Override
	public void onAttach(Context context) {
		setInstance(this);
		super.onAttach(context);
	}

	public void refreshContacts(boolean immediate)
	{
		// An immediate refresh empties the current list before loadTab reloads it from
		// AppController.
		if(immediate && contacts.size() != 0)
			contacts.clear();
		loadTab(tabMode);
	}

	public void onPresenceChanged(String username, String domain) {
		// Reacts only when username is exactly "presence" and domain is non-empty; domain is then
		// matched against each contact's mobileNo, and the tab reloads on the first match.
		if(username == null || !username.equals("presence") || TextUtils.isEmpty(domain))
			return;

		//check if domain matches any of the contacts in our list
		boolean found = false;
		for(ChatHelper.Contact contact : contacts)
		{
			if(contact.mobileNo.equals(domain))
			{
				found = true;
				break;
			}
		}

		if(found)
			loadTab(tabMode);
	}

	private static class ContactComparator implements Comparator<ChatHelper.Contact>
	{
		public int compare(ChatHelper.Contact thread1, ChatHelper.Contact thread2)
		{
			// Ascending sortOrder: 1 comes before 3 because 1 − 3 is negative.
			return thread1.sortOrder - thread2.sortOrder;
		}
	}

}
