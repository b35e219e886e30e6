/*
 * Shows a fixed list of five action rows: each refresh rebuilds them with createItem, hands them
 * to CallListAdapter together with the filter state, and uses the count it returns to show or hide
 * the no-results and empty-list labels. Tapping a row passes it to the adapter's performAction. A
 * static instance, set on attach and cleared on detach, backs getInstance and isShowing.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.apputils.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class CallsFragment extends BaseFragment
{
	/**
	 * Rows backing the adapter; loadItems clears and refills the list on every refresh.
	 */
	private final List<ChatHelper.CallLogEntry> items = new ArrayList<>();
	
	private CallListAdapter adapter = null;

	private TextView noResultsText = null;
	private TextView emptyMessage = null;
	private ListView callList = null;
	/**
	 * Filter flag and search text passed to setItems; with the defaults false and "" the
	 * no-results label stays hidden.
	 */
	private boolean filterActive = false;
	private String query = "";
	
	private ChatHelper.CallLogEntry createItem(String title)
	{
		ChatHelper.CallLogEntry entry = new ChatHelper.CallLogEntry();
		// The id uses the list size before the add plus the account's mobile number, so the five
		// rows get the prefixes cl0_ to cl4_; they are unique within one load because loadItems
		// clears the list first.
		entry.callId = "cl" + items.size() + "_" + MainActivity.accountInfo.mobileNo;
		entry.displayName = title;
		
		entry.isEnabled = true;
		entry.isSelectable = true;
		// Zero start time and None for direction and type leave the row without call data.
		entry.startMillis = 0L;
		entry.direction = ChatHelper.CallDirection.None;
		entry.callType = ChatHelper.CallType.None;
		
		entry.prepareForDisplay();
		return entry;
	}
	
	private static CallsFragment instance;
	
	public CallsFragment()
	{
		// This screen reports itself as Conferences.
		contentType = ChatHelper.ScreenType.Conferences;
	}
	
	public static CallsFragment getInstance()
	{
		return instance;
	}
	
	public static boolean isShowing()
	{
		if (instance == null)
		{
			return false;
		}
		return instance.isCurrentlyActive();
	}

	private void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		// pos indexes the adapter's rows, which setItems may have filtered, not necessarily the
		// items list.
		ChatHelper.CallLogEntry item = adapter.getItem(pos);
		adapter.performAction(item);
	}
	
	private void loadItems()
	{
		items.clear();
		
		items.add(createItem("Blast message"));
		
		items.add(createItem("Start a group chat"));
		
		items.add(createItem("Start audio conference"));
		
		items.add(createItem("Start video conference"));
		
		items.add(createItem("Schedule a meeting"));
	}
	
	private void setupListeners()
	{
		callList.setOnItemClickListener(this::onItemClick);
	}
	
	private static void setInstance(CallsFragment fragment)
	{
		instance = fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.calls_fragment, container, false);
		callList = view.findViewById(R.id.callsfLvCalls);
		noResultsText = view.findViewById(R.id.callsfTvNoResultsFound);
		emptyMessage = view.findViewById(R.id.callsfTvEmptyListMsg);

		callList.setBackgroundColor(MainActivity.getThemeColorPrimary());
		LinearLayout tabs = view.findViewById(R.id.callsfLlTabs);
		tabs.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The item listener is set again on every start, replacing the previous one.
		setupListeners();
		refresh("onStart");
	}
	
	public void refresh(String type)
	{
		// Before onCreateView has run, callList is null and refresh does nothing.
		if (callList == null)
		{
			return;
		}
		// A single adapter is kept and reused; it is set on the list again only when the list
		// holds a different one, such as after a new view is created.
		if (adapter == null)
		{
			adapter = new CallListAdapter(getActivity());
		}
		if (callList.getAdapter() != adapter)
		{
			callList.setAdapter(adapter);
		}
		loadItems();
		
		int size = adapter.setItems(items, filterActive, query);
		// No-results text shows only when filtering is on, nothing matched and the query is
		// non-empty; otherwise the empty message shows only when items is empty, and the early
		// return keeps it visible.
		if (filterActive && size == 0 && !query.isEmpty())
		{
			noResultsText.setVisibility(View.VISIBLE);
			noResultsText.setText(LanguageManager.formatString("", "No results found for '%s'", query));
		}
		else
		{
			noResultsText.setVisibility(View.GONE);
			if (items.size() == 0)
			{
				emptyMessage.setVisibility(View.VISIBLE);
				return;
			}
		}
		emptyMessage.setVisibility(View.GONE);
	}
	
	@Override
	public void onAttach(Context context)
	{
		setInstance(this);
		super.onAttach(context);
	}
	
	@Override
	public void onDetach()
	{
		// Cleared only while instance still points at this fragment.
		if (instance == this)
		{
			setInstance(null);
		}
		super.onDetach();
	}
}
