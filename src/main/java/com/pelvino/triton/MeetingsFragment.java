/*
 * Shows the meeting list screen. onCreateView inflates the layout and calls loadMeetings, which
 * takes meetings from AppController, optionally filters them by the search query, and places the
 * view built by a MeetingListDialog into the list holder, or shows the empty-state text instead.
 * The menu offers create, which switches MainActivity to the create-meeting screen, and refresh,
 * which asks the Moca SDK for meetings. A static instance set in onAttach lets other code reach
 * the attached fragment. loadMeetings and search need onCreateView to have run first, because they
 * use the views it looks up.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelvino.triton.dialog.MeetingListDialog;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class MeetingsFragment extends BaseFragment {
    /**
     * Set on attach and read by getInstance, isActive and isCreated; it stays null until the first
     * attach.
     */
    private static MeetingsFragment sInstance = null;
    private LinearLayout listHolder;
    private TextView noMeetingsView;
    /**
     * Created by the first loadMeetings call and then reused, so its content view is built only
     * once.
     */
    private MeetingListDialog adapter;
    /**
     * Holds the lower-cased query; an empty value means the list is not filtered.
     */
    private String searchQuery = "";

    public MeetingsFragment() {
        contentType = ChatHelper.ScreenType.Meetings;
    }

    public static MeetingsFragment getInstance() {
        return sInstance;
    }

    /**
     * False when no fragment has been attached; otherwise it reports whether the fragment is
     * currently active.
     */
    public static boolean isActive() {
        if (sInstance != null) {
            return sInstance.isCurrentlyActive();
        }
        return false;
    }

    public static boolean isCreated() {
        return sInstance != null;
    }

    /**
     * While searching, only meetings whose title or id holds the query (in any case) are listed.
     */
    public void search(boolean enable, String query) {
        // A disabled search or a null query resets the filter, and the list is reloaded at once
        // from meetings already held (fetchNew is false). Example: the query "Team" is stored as
        // "team" and matches the title "Weekly TEAM sync".
        searchQuery = enable && query != null ? query.toLowerCase() : "";
        loadMeetings(false);
    }

    private static void setInstance(MeetingsFragment frag) {
        sInstance = frag;
    }

    public void showEmptyState() {
        listHolder.setVisibility(View.GONE);
        noMeetingsView.setVisibility(View.VISIBLE);
    }

    private void updateCreateButtonColor() {
        View view = MainActivity.getInstance().findViewById(R.id.action_schedule_meeting_create);

        // The create action may render as a TextView. Its text is black on the white theme and
        // white otherwise so it stays readable.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ThemeManager.isWhite() ? Color.BLACK : Color.WHITE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meetings_fragment, container, false);
        listHolder = view.findViewById(R.id.meetingsfLlListHolder);
        noMeetingsView = view.findViewById(R.id.meetingsfTvNoMeetings);

        listHolder.setBackgroundColor(MainActivity.getThemeColorAccent());
        loadMeetings(false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_schedule_meeting_create: {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CreateMeeting, null);
                break;
            }
            case R.id.action_schedule_meeting_refresh: {
                MOCA_STATUS_CODE status = Moca.instance().getMeetings();
                // Only a failed request is reported. On success the list is not reloaded here, and
                // the item counts as handled either way.
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    String message = LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration(message, contentType.ordinal());
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.dismissDeleteDialog();
        }
        // Closes dialogs opened from the list so that none stay open over the paused screen.
        AppController.getInstance().dismissMeetingDialog();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.action_schedule_meeting_create);
        String createTitle = LanguageManager.getLocalized("V200", "Create");
        item.setTitle(createTitle).setVisible(true);

        // The refresh icon is tinted with the tab color. The create button's text color is set
        // after both items are prepared because it depends on the current theme.
        Drawable drawable = ImageUtils.getTintedDrawable(R.drawable.wb_refresh_black_24dp, Color.WHITE, MainActivity.getTabColor(true));
        item = menu.findItem(R.id.action_schedule_meeting_refresh).setVisible(true);
        item.setIcon(drawable);
        updateCreateButtonColor();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.getInstance().showTitle("Meetings", "");
    }

    public boolean handleBack() {
        if (adapter != null) {
            adapter.clearUnread();
        }
        // Always returns false, so the back press is never reported as consumed; the only effect
        // is clearing unread marks.
        return false;
    }

    public void loadMeetings(boolean fetchNew) {
        // Lazily creates the list builder; createContentView runs only on this first call.
        if (adapter == null) {
            adapter = new MeetingListDialog(MainActivity.getInstance());
            adapter.createContentView();
        }

        if (listHolder.getChildCount() != 0) {
            listHolder.removeAllViews();
        }
        // fetchNew is passed straight to AppController; loadMeetings itself only passes false.
        List<ChatHelper.MeetingInfo> meetings = AppController.getInstance().getMeetings(fetchNew);
        if (!searchQuery.isEmpty()) {
            List<ChatHelper.MeetingInfo> found = new ArrayList<>();
            for (ChatHelper.MeetingInfo meeting : meetings) {
                // Both sides are lower-cased, so the match ignores case and may hit either the
                // title or the id.
                if (meeting.title.toLowerCase().contains(searchQuery) || meeting.id.toLowerCase().contains(searchQuery)) {
                    found.add(meeting);
                }
            }
            meetings = found;
        }
        if (meetings.size() != 0) {
            listHolder.setVisibility(View.VISIBLE);
            noMeetingsView.setVisibility(View.GONE);

            View view = adapter.showMeetings(meetings);
            // The view from showMeetings may still sit in a parent from an earlier load. A View
            // can have only one parent, so it is removed from that parent before being added here.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            listHolder.addView(view);
        } else {
            listHolder.setVisibility(View.GONE);
            noMeetingsView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu so that onPrepareOptionsMenu runs again.
        MainActivity.getInstance().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach, so the static accessors see this fragment from attach
        // onward.
        setInstance(this);
        super.onAttach(context);
    }
}
