/*
 * Shows the call log as a list with filter tabs for all, frequent, missed, incoming and outgoing
 * calls, plus an optional search query. Each refresh path (onResume, tab clicks, setSearch,
 * refresh and a confirmed clear) goes through applyFilter. applyFilter records the filter,
 * restyles the tabs, rebuilds the calls list from AppController's call logs and hands it to the
 * adapter with the search state. Scroll state is saved to AppController in onPause and restored at
 * the end of each applyFilter. The static instance is set on attach and cleared on destroy so
 * other code can find the live fragment.
 */
package com.pelvino.triton;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallsFragment2 extends BaseChatFragment implements View.OnClickListener {

    /**
     * Static, so the chosen tab survives when the fragment is recreated; the code uses the values
     * "all", "freq", "missed", "incoming" and "outgoing".
     */
    public static String currentFilter = "all";

    private CallListAdapter adapter = null;
    /**
     * Holds the filtered list shown by the adapter; filterCalls clears it or replaces it with a
     * new list, so keep no outside reference to it.
     */
    private List<ChatHelper.CallLogEntry> calls = new ArrayList<ChatHelper.CallLogEntry>();

    private ListView callsListView;
    private TextView emptyListMessage;
    private TextView noResultsView;

    private AlertDialog clearDialog = null;

    private boolean isSearching = false;
    private String searchQuery = "";

    private TextView allTab;
    private TextView frequentTab;
    private TextView missedTab;
    private TextView incomingTab;
    private TextView outgoingTab;

    private static  CallsFragment2 instance = null;

    public CallsFragment2() {
        contentType = ChatHelper.ScreenType.Calls;
    }

    /**
     * Dropping the reference after dismissing lets showClearDialog build a fresh dialog next time.
     */
    private void dismissDialog() {
        if (clearDialog != null) {
            if (clearDialog.isShowing()) {
                clearDialog.dismiss();
            }

            clearDialog = null;
        }
    }

    /**
     * Collapses the raw log into one synthetic entry per number, ordered by call count from
     * highest to lowest. For example, calls to A, A and B give A with "2 Calls" first, then B with
     * "1 Call". Entries that tie on count come out in HashMap order, which is unspecified.
     */
    private List<ChatHelper.CallLogEntry> buildFrequentCalls(List<ChatHelper.CallLogEntry> raw)
    {
        HashMap<String, Integer> histogram = new HashMap<String, Integer>();
        HashMap<String, ChatHelper.CallLogEntry> lastCalls = new HashMap<String, ChatHelper.CallLogEntry>();

        List<ChatHelper.CallLogEntry> freqList = new ArrayList<ChatHelper.CallLogEntry>();

        if (raw.size() > 0)
        {
            for(ChatHelper.CallLogEntry call: raw)
            {
                // File transfer sessions are not calls, so they are left out of both the counts
                // and the latest-call map.
                String type = call.sessionType.trim();
                if (type.equalsIgnoreCase("filetransfer") || type.equalsIgnoreCase("groupfiletransfer"))
                    continue;

                Integer count = histogram.get(call.number);
                count = count == null ? 0: count;

                histogram.put(call.number, count + 1);

                // Keep the most recent call per uri
                ChatHelper.CallLogEntry lastCall = lastCalls.get(call.number);

                // If the stored entry is newer, keep it. For example, with a stored start of 2000
                // and a current start of 1000, the 2000 entry stays.
                if (lastCall != null && lastCall.startMillis > call.startMillis)
                    call = lastCall;

                lastCalls.put(call.number, call);
            }
        }

        if (histogram.size() > 0) {
            List<Map.Entry<String, Integer>> sortedCounts = new ArrayList<Map.Entry<String, Integer>>(histogram.entrySet());
            Collections.sort(sortedCounts, new Comparator<Map.Entry<String, Integer>>() {
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    return (o2.getValue()).compareTo(o1.getValue());
                }
            });

            for (int i = 0; i < sortedCounts.size(); i++) {
                String uri = sortedCounts.get(i).getKey();
                Integer freq = sortedCounts.get(i).getValue();

                // The user's own number never appears in the frequent list.
                if (MainActivity.isOwnUser(uri))
                    continue;

                ChatHelper.Contact contact = AppController.getInstance().findContact(uri);
                // Unknown numbers get a contact created, so the contact fields read below are
                // never taken from null.
                if (contact == null)
                    contact = AppController.getInstance().getOrCreateContact(uri, null, "");

                ChatHelper.CallLogEntry entry = new ChatHelper.CallLogEntry();
                entry.number = contact.mobileNo;
                entry.number = contact.mobileNo;
                entry.displayName = contact.displayName;

                // A duration of -1 marks the entry as a summary rather than a real call, and
                // presence carries the count text instead.
                entry.duration = (long) -1;

                String desc = "" + freq;
                desc += freq > 1 ? " Calls": " Call";
                entry.presence = desc;

                // The lookup uses the raw number from the log, because entry.number now holds the
                // contact's mobileNo and may differ from it.
                ChatHelper.CallLogEntry src = lastCalls.get(uri);
                if (src != null) {
                    entry.startMillis = src.startMillis;
                    entry.callId = src.callId;
                    entry.callType = src.callType;
                    entry.direction = src.direction;
                }

                freqList.add(entry);
            }
        }

        return freqList;
    }

    public static CallsFragment2 getInstance() { return instance; }

    private static void setInstance(CallsFragment2 instance) { CallsFragment2.instance = instance; }

    /**
     * False when no fragment is attached; otherwise it defers to the instance's own activity
     * check.
     */
    public static boolean isActive() {

        if (instance == null) return false;
        return instance.isCurrentlyActive();
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {

        // With nothing listed there is nothing to clear, and the dialog stays open.
        if (calls.size() == 0)
            return;

        // Passes an empty list to AppController, then shows the localized "Cleared" toast and
        // re-runs the current filter so the list shows the updated log.
        AppController.getInstance().addCallLogs(false, new ArrayList<ChatHelper.CallLogEntry>());
        ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W110", "Cleared"), -1);
        applyFilter(currentFilter);

        dialog.dismiss();
    }

    /**
     * Rebuilds calls from AppController's logs using currentFilter. Declined calls count as
     * incoming, and missed, outgoing and incoming match their own tabs.
     */
    private void filterCalls() {
        calls.clear();

        List<ChatHelper.CallLogEntry> callLogs = AppController.getInstance().getCallLogs();

        for (int i = 0; i < callLogs.size(); i++)
        {
            ChatHelper.CallLogEntry call = callLogs.get(i);

            if (currentFilter.equals("all") == false) {

                // Filter: Frequent
                if (currentFilter.equals("freq")) {
                    // The frequent view is built from the whole log at once, so it returns on the
                    // first pass of the loop; an empty log leaves calls as the cleared list.
                    calls = buildFrequentCalls(callLogs);
                    return;
                }

                if (call.direction == ChatHelper.CallDirection.Missed && currentFilter.equals("missed")) {
                    /* Item is missed, filter is missed */
                }
                else if (call.direction == ChatHelper.CallDirection.Declined && currentFilter.equals("incoming")) {
                    /* Incoming declined */
                }
                else if (call.direction == ChatHelper.CallDirection.Outgoing && currentFilter.equals("outgoing")) {
                    /* Outgoing calls, filter is outgoing */
                }
                else if (call.direction == ChatHelper.CallDirection.Incoming && currentFilter.equals("incoming")) {
                    /* Incoming calls, filter is incoming */
                }
                else {
                    /* Not one of the filter types */
                    continue;
                }
            }

            /* If we get here, then the item passed the filter */
            calls.add(call);
        }
    }

    /**
     * The active tab gets the main text color and bold type, and every other tab gets light gray
     * and normal weight.
     */
    private void updateTabs() {

        try {

            // applyFilter can run through setSearch or refresh before onCreateView has bound the
            // tabs.
            if (allTab == null)
                return;

            allTab.setTextColor(currentFilter.equals("all") ? MainActivity.getMainTextColor(): Color.LTGRAY);
            frequentTab.setTextColor(currentFilter.equals("freq") ? MainActivity.getMainTextColor(): Color.LTGRAY);
            missedTab.setTextColor(currentFilter.equals("missed") ? MainActivity.getMainTextColor(): Color.LTGRAY);
            outgoingTab.setTextColor(currentFilter.equals("outgoing") ? MainActivity.getMainTextColor(): Color.LTGRAY);
            incomingTab.setTextColor(currentFilter.equals("incoming") ? MainActivity.getMainTextColor(): Color.LTGRAY);

            allTab.setTypeface(currentFilter.equals("all") ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
            frequentTab.setTypeface(currentFilter.equals("freq") ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
            missedTab.setTypeface(currentFilter.equals("missed") ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
            outgoingTab.setTypeface(currentFilter.equals("outgoing") ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
            incomingTab.setTypeface(currentFilter.equals("incoming") ? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
        }
        catch (Exception err) { }
    }

    /**
     * Every tab shares this fragment's onClick, which maps the view id to a filter string.
     */
    private void setTabListeners() {
        allTab.setOnClickListener(this);
        frequentTab.setOnClickListener(this);
        missedTab.setOnClickListener(this);
        outgoingTab.setOnClickListener(this);
        incomingTab.setOnClickListener(this);
    }

    private void showClearDialog() {
        // A dialog that is already showing is reused, so repeated menu taps do not stack dialogs.
        if (clearDialog != null) {
            if (clearDialog.isShowing())
                return;
        }

        // The dialog theme follows ThemeManager's dark or light mode, and the window is tinted
        // after show.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(),
                (ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        builder.setMessage(LanguageManager.getLocalized("", "Do you want to clear your entire call log?"));
        builder.setNegativeButton(LanguageManager.getLocalized("D22", "CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(LanguageManager.getLocalized("D27", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onClearConfirmed(dialog, which);
            }
        });
        clearDialog = builder.create();
        clearDialog.setCancelable(true);
        clearDialog.show();

        ThemeManager.getInstance().tintWindow(clearDialog.getWindow());
    }

    /**
     * The filter is stored before the view check, so a filter chosen while there is no view still
     * applies once the view exists.
     */
    private void applyFilter(String filter)
    {
        currentFilter = filter;

        updateTabs();

        if (callsListView == null)
            return;

        // The adapter is created lazily and only attached when the list lacks it, so the list is
        // not reset on every refresh.
        if (adapter == null) {
            adapter = new CallListAdapter(getContext());
        }
        if (callsListView.getAdapter() != adapter)
            callsListView.setAdapter(adapter);

        filterCalls();
        // setItems returns the number of items after search; the "no results" text is shown only
        // for a non-empty query with zero matches.
        int count = adapter.setItems(calls, isSearching, searchQuery);
        if (isSearching && count == 0 && !searchQuery.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.setText(LanguageManager.formatString("", "No results found for '%s'", searchQuery));
            emptyListMessage.setVisibility(View.GONE);
        }
        else {
            noResultsView.setVisibility(View.GONE);

            // The empty message depends on the filtered list before search, not on the search
            // result count.
            if (calls.size() == 0) {
                emptyListMessage.setVisibility(View.VISIBLE);
            }
            else {
                emptyListMessage.setVisibility(View.GONE);
            }
        }

        // Restores the scroll state that onPause saved under this screen type.
        Parcelable state = AppController.getInstance().getSavedState(contentType);
        if (state != null) callsListView.onRestoreInstanceState(state);
    }

    @Override
    public void onAttach(Context context) {
        // Registers this fragment before the framework attach so getInstance works during attach.
        setInstance(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calls_fragment, container, false);

        RelativeLayout callsRoot = (RelativeLayout)view.findViewById(R.id.callsfRlRoot);
        LinearLayout tabsLayout = (LinearLayout)view.findViewById(R.id.callsfLlTabs);
        allTab = (TextView)view.findViewById(R.id.callsfTvTabAll);
        frequentTab = (TextView)view.findViewById(R.id.callsfTvTabFrequent);
        missedTab = (TextView)view.findViewById(R.id.callsfTvTabMissed);
        incomingTab = (TextView)view.findViewById(R.id.callsfTvTabIncoming);
        outgoingTab = (TextView)view.findViewById(R.id.callsfTvTabOutgoing);

        callsListView = (ListView)view.findViewById(R.id.callsfLvCalls);
        noResultsView = (TextView)view.findViewById(R.id.callsfTvNoResultsFound);
        emptyListMessage = (TextView)view.findViewById(R.id.callsfTvEmptyListMsg);

        // The frequent tab is hidden, so the four visible tabs each take a weight of 1 out of a
        // sum of 4 and share the width equally.
        tabsLayout.setWeightSum(4f);
        int pad = 5;

        frequentTab.setVisibility(View.GONE);

        // A single LayoutParams object is shared by all five tabs, so changing it for one changes
        // it for all.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        lp.setMargins(0, 0, 3, 0);
        lp.setMarginEnd(3);

        allTab.setLayoutParams(lp);
        frequentTab.setLayoutParams(lp);
        missedTab.setLayoutParams(lp);
        incomingTab.setLayoutParams(lp);
        outgoingTab.setLayoutParams(lp);

        allTab.setPaddingRelative(pad, pad, pad, pad);
        frequentTab.setPaddingRelative(pad, pad, pad, pad);
        missedTab.setPaddingRelative(pad, pad, pad, pad);
        incomingTab.setPaddingRelative(pad, pad, pad, pad);
        outgoingTab.setPaddingRelative(pad, pad, pad, pad);

        callsRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
        noResultsView.setTextColor(MainActivity.getDisplayNameColor());
        emptyListMessage.setTextColor(MainActivity.getDisplayNameColor());

        tabsLayout.setBackgroundColor(MainActivity.getSecondaryColor());
        callsListView.setBackgroundColor(MainActivity.getThemeColorAccent());

        return view;
    }

    @Override
    public void onDestroy() {

        // Leaving the screen marks the call logs as read.
        AppController.getInstance().markCallLogsRead();

        // The static reference is cleared only if it still points here, so a newer instance that
        // has already attached keeps its registration.
        if (instance == this)
            setInstance(null);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_clear_callLogs) {
            showClearDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().releaseMediaHelper();

        // The clear dialog is closed so it does not outlive the paused screen, then the list
        // position is saved for applyFilter to restore.
        dismissDialog();
        AppController.getInstance().saveState(contentType, callsListView.onSaveInstanceState());
    }

    @Override
    public void onResume() {

        super.onResume();

        // Tab listeners are set on each resume because the tab views come from onCreateView.
        setTabListeners();
        applyFilter(currentFilter);
    }

    /**
     * Stores the search state and re-runs the current filter; the adapter applies the query on top
     * of the tab filter.
     */
    public void setSearch(boolean isSearch, String query)
    {
        isSearching = isSearch;
        searchQuery = query;
        applyFilter(currentFilter);
    }

    @Override
    public void onClick(View v) {

        String filter;

        switch (v.getId()) {
            case R.id.callsfTvTabAll:
                filter = "all";
                break;
            case R.id.callsfTvTabFrequent:
                filter = "freq";
                break;
            case R.id.callsfTvTabMissed:
                filter = "missed";
                break;
            case R.id.callsfTvTabIncoming:
                filter = "incoming";
                break;
            case R.id.callsfTvTabOutgoing:
                filter = "outgoing";
                break;
            // Clicks from views that are not tabs leave the filter unchanged.
            default:
                return;
        }

        applyFilter(filter);
    }

    public void refresh() {
        applyFilter(currentFilter);
    }
}
