/*
 * Shows the user's active calls, conferences, screen shares and whiteboard sessions, and in merge
 * mode lets the user pick several calls to merge. handleArguments sets mergeMode and can preselect
 * a call. onResume then sets the title and calls refreshView. refreshView has loadCalls fill the
 * calls list from AppController and passes it to CallListAdapter.updateCalls, which builds
 * index-aligned rows. Row taps go through onItemClicked to CallListAdapter.activate, which either
 * toggles a selection or opens the matching screen through MainActivity. The merge menu item runs
 * mergeCalls. onAttach stores the fragment in a static field so getInstance and isActive can reach
 * it.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveSessionsFragment extends BaseChatFragment {
    /**
     * Set through setInstance from onAttach and read by getInstance and isActive.
     */
    private static ActiveSessionsFragment instance = null;
    private ListView listView;
    private TextView emptyMessageView;
    /**
     * Set only by handleArguments. It switches the whiteboard filter in loadCalls, the menu item's
     * visibility, the screen title and what a row tap does.
     */
    private boolean mergeMode = false;
    /**
     * selectedCalls and selectedCallIds are kept in step: each add or remove in activate and
     * handleArguments touches both lists. getView checks the id list to draw the checkmark.
     */
    private final ArrayList<ChatHelper.CallInfo> selectedCalls = new ArrayList<>();
    private final ArrayList<String> selectedCallIds = new ArrayList<>();
    private CallListAdapter adapter = null;
    /**
     * Rebuilt by loadCalls on every refresh; the adapter copies its entries into its own items
     * list.
     */
    private final List<ChatHelper.CallInfo> calls = new ArrayList<>();

    public ActiveSessionsFragment() {
        this.contentType = ChatHelper.ScreenType.ActiveSessions;
    }

    public static ActiveSessionsFragment getInstance() {
        return ActiveSessionsFragment.instance;
    }

    /**
     * Returns false when no fragment has been attached yet; otherwise it delegates to the stored
     * fragment.
     */
    public static boolean isActive() {
        ActiveSessionsFragment fragment = ActiveSessionsFragment.getInstance();
        if (fragment != null) {
            return fragment.isCurrentlyActive();
        }
        return false;
    }

    /**
     * position indexes the adapter's rows, which can include extra screen-share rows, so it goes
     * to the adapter rather than to calls.
     */
    private void onItemClicked(AdapterView adapterView, View v, int position, long id) {
        adapter.activate(position);
    }

    /**
     * Clears and re-queries on each call, in the order getActiveCallIds returns. Ids with no
     * matching call are skipped. In merge mode whiteboard sessions are left out, so they cannot be
     * picked for a merge.
     */
    private void loadCalls() {
        calls.clear();
        List<String> activeCallIds = AppController.getInstance().getActiveCallIds();
        if (activeCallIds.size() > 0) {
            for (String callId : activeCallIds) {
                ChatHelper.CallInfo call = null;

                if (mergeMode) {
                    call = AppController.getInstance().findCall(null, callId);
                    if (call != null && (call.callType != ChatHelper.CallType.WB)) {
                        calls.add(call);
                    }
                } else {
                    call = AppController.getInstance().findCall(null, callId);
                    if (call != null) {
                        calls.add(call);
                    }
                }
            }
        }
    }

    /**
     * Every selected call contributes its callId, but only non-conference calls contribute their
     * number. Example: two plain calls plus one conference give three callIds, two chatIds and
     * meetingCount 1, so the merge goes ahead.
     */
    private void mergeSelectedCalls() {
        List<String> callIds = new ArrayList<String>();
        List<String> chatIds = new ArrayList<String>();
        int meetingCount = 0;

        for (ChatHelper.CallInfo call : selectedCalls) {
            callIds.add(call.callId);

            if (call.isConference) {
                ++meetingCount;
            } else {
                chatIds.add(call.number);
            }
        }

        // Two or more conferences among the selection stop the merge and show a toast instead.
        if (meetingCount > 1) {
            LanguageManager.getLocalized("W95", "Unable to merge calls...");
            ToastHelper.showToastWithDuration("Unable to merge calls...", -1);
        } else {
            CallHelper.mergeCalls(callIds, chatIds, false);
        }
    }

    /**
     * At least two selected entries are needed; with zero or one, only the hint toast is shown.
     */
    private void mergeCalls() {
        final String noCallsToMergeText = "Select more than one call or conference to merge";
        if (selectedCalls.size() > 1) {
            mergeSelectedCalls();
        } else {
            LanguageManager.getLocalized("", noCallsToMergeText);
            ToastHelper.showToastWithDuration("Select more than one call or conference to merge", contentType.ordinal());
        }
    }

    private static void setInstance(ActiveSessionsFragment activeSessionsFragment) {
        ActiveSessionsFragment.instance = activeSessionsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the list and the empty-list message once; refreshView relies on both being set
        // here.
        View rootView = inflater.inflate(R.layout.active_session_fragment, container, false);
        final RelativeLayout root = (RelativeLayout) rootView.findViewById(R.id.asfRlRoot);

        listView = (ListView) rootView.findViewById(R.id.asfLvActiveSessions);
        emptyMessageView = (TextView) rootView.findViewById(R.id.asfTvEmptyListMsg);
        // The lambda forwards to onItemClicked with the same arguments.
        listView.setOnItemClickListener((adapterView, v, position, id) -> onItemClicked(adapterView, v, position, id));

        // The root and the list both take the activity's theme accent colour.
        root.setBackgroundColor(MainActivity.getThemeColorAccent());
        listView.setBackgroundColor(MainActivity.getThemeColorAccent());

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item with this id serves as the merge action here; onPrepareOptionsMenu keeps
        // it hidden unless mergeMode is on.
        if (item.getItemId() == R.id.action_schedule_meeting_create) {
            mergeCalls();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem createMenuItem = menu.findItem(R.id.action_schedule_meeting_create);
        LanguageManager.getLocalized("V197", "Merge");
        // The item is titled "Merge" and is visible only while mergeMode is true.
        createMenuItem.setTitle("Merge").setVisible(mergeMode);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title follows mergeMode, so handleArguments must run before the fragment resumes for
        // the merge title to show.
        final String mergecallsTitle = "Merge calls";
        final String activeSessionsTitle = "Active sessions";

        MainActivity activity = MainActivity.getInstance();
        final String title = mergeMode ? mergecallsTitle : activeSessionsTitle;
        LanguageManager.getLocalized("", title);
        activity.applyTitleAndHide(true, title, null);

        // Rebuilding on every resume picks up calls that started or ended while the fragment was
        // not shown.
        refreshView();
    }

    public boolean isMergeAllowed() {
        return false;
    }

    /**
     * Only String arguments are used. Example: "mergecalls::abc" splits into "mergecalls" and
     * "abc", preselects call abc if it is found, and turns mergeMode on. A string without "::"
     * only sets the mode.
     */
    public void handleArguments(Object args) {
        if (args instanceof String) {
            String arg = (String)args;

            if (arg.contains("::")) {
                arg = arg.split("::")[1];

                ChatHelper.CallInfo call = AppController.getInstance().findCall(null, arg);
                if (call != null) {
                    selectedCalls.add(call);
                    selectedCallIds.add(call.callId);
                }
            }

            // Reads the original args rather than arg, because arg may have been replaced by the
            // part after "::".
            mergeMode = ((String)args).startsWith("mergecalls");
        }
    }

    /**
     * Creates the adapter on the first call, which needs getActivity and listView. It must
     * therefore run after onCreateView. Later calls reuse the same adapter.
     */
    public void refreshView() {
        if (adapter == null) {
            adapter = new CallListAdapter(getActivity());
            listView.setAdapter(adapter);
        }

        loadCalls();
        adapter.updateCalls(calls);

        // The empty message depends on calls rather than on adapter rows. loadCalls adds no nulls,
        // so every call yields at least one row and both counts are empty together.
        emptyMessageView.setVisibility((calls.size() == 0) ? TextView.VISIBLE : TextView.GONE);
    }

    @Override
    public void onAttach(Context context) {
        // The static instance is stored before the base class attaches.
        ActiveSessionsFragment.setInstance(this);
        super.onAttach(context);
    }

    /**
     * Holds three lists indexed by row position: items, rowModels and titles. They are cleared and
     * appended together in updateCalls.
     */
    private class CallListAdapter extends BaseAdapter {
        private final List<ChatHelper.CallInfo> items = new ArrayList<ChatHelper.CallInfo>();
        /**
         * One image request per row, created by addRow with that row's position.
         */
        private final List<ImageLoader.ImageRequest> rowModels = new ArrayList<>();
        /** The rows' titles, index-aligned with items; a conference's title is never written back to the call. */
        private final List<String> titles = new ArrayList<>();
        private final LayoutInflater inflater;
        private final float iconSize;

        CallListAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Returns null before any rows are built, and getView passes that null on to the image
         * display.
         */
        private ImageLoader.ImageRequest getRowModel(int position) {
            return (rowModels.size() != 0) ? rowModels.get(position) : null;
        }

        /**
         * The request key joins mobileNo and version with "_", using empty text for a missing
         * part. For example, number "555" with version "3" gives "555_3", and neither part gives
         * "_". Groups get the group placeholder. Other contacts get an initials caption, taken
         * from the account's own display name when the number belongs to the current user.
         */
        private void addRow(int position, ChatHelper.Contact contact) {
            String lastUri = TextUtils.isEmpty(contact.mobileNo) ? "" : contact.mobileNo;
            lastUri += "_";
            lastUri += !TextUtils.isEmpty(contact.version) ? contact.version : "";

            ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(lastUri, position, -1);
            request.setSizeFloat(iconSize, iconSize);
            if (contact.isGroup) {
                request.setPlaceholderId(R.drawable.group);
                request.setSource(contact.photoUri, null);
            } else {
                request.setSource(contact.photoUri, contact.photoUri);
                request.setCaption(ChatHelper.initials(MainActivity.isOwnUser(contact.mobileNo) ? MainActivity.accountInfo.displayName : contact.displayName));
            }

            rowModels.add(request);
        }

        /**
         * In merge mode a tap toggles selection, capped at ten calls, and returns without opening
         * anything; conferences are refused with a toast. Example: with nine selected, a tenth
         * plain call is added and the limit toast shows. A further new call only shows the toast.
         */
        void activate(int index) {
            ChatHelper.CallInfo call = items.get(index);
            if (mergeMode) {
                call.selected = call.selected ? false : true;

                if (selectedCalls.contains(call)) {
                    selectedCalls.remove(call);
                    selectedCallIds.remove(call.callId);
                } else if (selectedCalls.size() < 10) {
                    if (call.isConference) {
                        final String meetingMergeNotSupported = "Meeting is not supported for merging.";
                        LanguageManager.getLocalized("", meetingMergeNotSupported);
                        ToastHelper.showToastWithDuration(meetingMergeNotSupported, contentType.ordinal());
                    } else {
                        selectedCalls.add(call);
                        selectedCallIds.add(call.callId);

                        if (selectedCalls.size() == 10) {
                            LanguageManager.getLocalized("W96", "Maximum parties reached.");
                            ToastHelper.showToastWithDuration("Maximum parties reached.", contentType.ordinal());
                        }
                    }
                } else {
                    LanguageManager.getLocalized("W96", "Maximum parties reached.");
                    ToastHelper.showToastWithDuration("Maximum parties reached.", contentType.ordinal());
                }

                // Redraws the rows so their checkmarks match the new selection.
                adapter.notifyDataSetChanged();
                return;
            }

            // Outside merge mode, a non-whiteboard row opens ScreenShare when isScreenSharing is
            // set (as on the extra rows from updateCalls) and CallView otherwise, passing
            // sessionId. A whiteboard row looks up its session by callId and stops if none is
            // found. Sessions marked showsInDialog open the whiteboard dialog instead of a screen.
            if (call != null) {
                ChatHelper.ScreenType screenType;
                Object arg;

                if (call.callType != ChatHelper.CallType.WB) {
                    if (call.isScreenSharing) {
                        screenType = ChatHelper.ScreenType.ScreenShare;
                    }
                    else {
                        screenType = ChatHelper.ScreenType.CallView;
                    }

                    arg = call.sessionId;
                } else {
                    arg = WhiteboardFragment.findWbSession(call.callId);
                    if (arg == null) {
                        return;
                    }
                    if (((ChatHelper.WhiteboardItem)arg).showsInDialog) {
                        MainActivity.getInstance().showWhiteboardDialog(WhiteboardFragment.unreadWbIds.size(), true);
                        return;
                    }
                    screenType = ChatHelper.ScreenType.Whiteboard;
                }

                MainActivity.getInstance().showScreen(screenType, arg);
            }
        }

        /**
         * Clears all three lists together so their indices stay aligned. Null calls are skipped,
         * and each call's contact is found or created. A plain call's title is its displayName. A
         * scheduled conference uses the meeting title map keyed by callId, which may hold no
         * entry. Other conferences get "%s's Conference" with the caller's name when incoming and
         * the account's own name otherwise.
         */
        void updateCalls(List<ChatHelper.CallInfo> items) {
            this.items.clear();
            titles.clear();
            rowModels.clear();
            HashMap<String, String> meetingTitles = AppController.getInstance().getMeetingTitleMap();

            for (int i = 0; i < items.size(); ++i) {
                ChatHelper.CallInfo call = items.get(i);
                if (call == null) {
                    continue;
                }

                ChatHelper.Contact contact = AppController.getInstance().findContact(call.number);
                if (contact == null) {
                    contact = AppController.getInstance().getOrCreateContact(call.number,null, null);
                }

                // Called before items.add, so the position given equals the index this row is
                // about to take.
                addRow(this.items.size(), contact);

                String title = call.isConference ?
                        (call.isScheduled ?
                                meetingTitles.get(call.callId)
                                : LanguageManager.formatString("", "%s's Conference",
                                call.direction == ChatHelper.CallDirection.Incoming ? call.displayName : MainActivity.accountInfo.displayName
                        ))
                        : call.displayName;

                this.items.add(call);
                titles.add(title);

                // add a separate screen-share entry while sharing is connecting or connected
                if (call.screenShareState == ChatHelper.CallState.Connecting || call.screenShareState == ChatHelper.CallState.Connected) {
                    // The extra row copies the call's ids and shares its shareItems list. It is
                    // flagged as a conference that is screen sharing, so activate routes it to
                    // ScreenShare and getView labels it as a conference. It reuses the parent
                    // call's contact and title.
                    ChatHelper.CallInfo shareCall = new ChatHelper.CallInfo(call.number, title);
                    shareCall.isConference = true;
                    shareCall.callId = call.callId;
                    shareCall.sessionId = call.sessionId;
                    shareCall.shareItems = call.shareItems;
                    shareCall.isScreenSharing = true;
                    shareCall.screenShareState = call.screenShareState;
                    addRow(this.items.size(), contact);

                    this.items.add(shareCall);
                    titles.add(title);
                }
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.call_item_row,
                        parent, false);
                holder = new ViewHolder();

                holder.photo = (ImageView) convertView
                        .findViewById(R.id.callirIvPhoto);

                holder.charText = (TextView) convertView
                        .findViewById(R.id.callirTvChar);

                holder.presenceView = convertView
                        .findViewById(R.id.callirVBuddyPresence);

                holder.blockedIcon = (ImageView) convertView
                        .findViewById(R.id.callirIvBlocked);

                holder.typeIcon = (ImageView) convertView.findViewById(R.id.callirIvType);

                holder.directionIcon = (ImageView) convertView.findViewById(R.id.callirIvDirection);
                // These visibilities are set only at inflation because no later code in getView
                // changes them.
                holder.directionIcon.setVisibility(View.GONE);

                holder.displayName = (TextView) convertView
                        .findViewById(R.id.callirTvDisplayName);

                holder.whenText = (TextView) convertView
                        .findViewById(R.id.callirTvWhen);

                holder.durationText = (TextView) convertView
                        .findViewById(R.id.callirTvCallDuration);

                holder.sessionHolder = (LinearLayout) convertView
                        .findViewById(R.id.callLlSessionHolder);

                holder.audioIcon = (ImageView) convertView
                        .findViewById(R.id.callIvAudio);

                holder.videoIcon = (ImageView) convertView
                        .findViewById(R.id.callIvVideo);

                holder.screenShareIcon = (ImageView) convertView
                        .findViewById(R.id.callIvScreenShare);

                holder.whiteboardIcon = (ImageView) convertView
                        .findViewById(R.id.callIvWhiteBoard);

                holder.photo.setClipToOutline(true);
                holder.charText.setClipToOutline(true);

                // hide call duration, show the session icons
                holder.durationText.setVisibility(View.GONE);
                holder.sessionHolder.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChatHelper.CallInfo callInfo = items
                    .get(position);

            ChatHelper.Contact chat;

            // A conference row whose number is the current user's own shows the self contact
            // instead of a looked-up one.
            if (callInfo.isConference && MainActivity.isOwnUser(callInfo.number)) {
                chat = ChatHelper.Contact.self(false);
            } else {
                chat = AppController.getInstance().findContact(callInfo.number);

                if (chat == null) {
                    chat = AppController.getInstance().getOrCreateContact(callInfo.number, null, null);
                }
            }

            // The check goes by callId, so an extra screen-share row with the same callId shows
            // the checkmark together with its parent call.
            if (mergeMode) {
                if (!selectedCallIds.contains(callInfo.callId)) {
                    holder.typeIcon.setImageResource(0);
                } else {
                    holder.typeIcon.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
                }
            } else {
                holder.typeIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
            }

            // An empty or null title, such as a scheduled meeting missing from the title map,
            // falls back to the contact's display name.
            holder.displayName
                    .setText(!TextUtils.isEmpty(titles.get(position)) ? titles.get(position)
                            : chat.displayName);

            // Only conference rows make whenText visible. The status texts set below therefore
            // appear only on those rows.
            if (callInfo.isConference) {
                holder.whenText.setVisibility(View.VISIBLE);
                if (callInfo.isScheduled) {
                    LanguageManager.getLocalized("", "Meeting");
                    holder.whenText.setText("Meeting");
                } else {
                    LanguageManager.getLocalized("D92", "Conference");
                    holder.whenText.setText("Conference");
                }
            } else {
                holder.whenText.setVisibility(View.GONE);
            }

            if (callInfo.isVideo()) {
                // call has video
                holder.audioIcon.setVisibility(View.VISIBLE);
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
                holder.audioIcon.setVisibility(callInfo.isAudioCall() ? View.VISIBLE : View.GONE);
            }

            holder.blockedIcon.setVisibility(chat.isBlocked ? View.VISIBLE : View.GONE);

            holder.whiteboardIcon.setVisibility(callInfo.isWhiteboard() ? View.VISIBLE : View.GONE);
            holder.screenShareIcon.setVisibility(callInfo.isScreenSharing ? View.VISIBLE : View.GONE);

            // Later assignments win: on hold replaces the Meeting or Conference label, and trying
            // or waiting replaces on hold.
            if (callInfo.onHold) {
                LanguageManager.getLocalized("", " [On hold]");
                holder.whenText.setText(" [On hold]");
            }

            // progress must not be null here, since equals is called on it directly.
            if (callInfo.progress.equals("trying")) {
                LanguageManager.getLocalized("", " [Trying]");
                holder.whenText.setText(" [Trying]");
            } else if (callInfo.progress.equals("waiting")) {
                LanguageManager.getLocalized("V379", " [Waiting in lobby]");
                holder.whenText.setText(" [Waiting in lobby]");
            }

            // The presence dot is shown only for non-group contacts.
            AppUtils.setPresenceDot(
                    chat.isGroup ? false : true,
                    chat.isOnline(),
                    holder.presenceView,
                    chat.presence);

            // Loads the photo or initials for this row from its image request, or from null when
            // no rows have been built.
            MainActivity.helper.display(holder.photo, holder.charText,
                    getRowModel(position));

            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip repeated findViewById calls.
         */
        private class ViewHolder {
            ImageView photo;
            TextView durationText;
            TextView charText;
            TextView displayName;
            TextView whenText;
            View presenceView;
            ImageView blockedIcon;
            ImageView typeIcon;
            ImageView audioIcon;
            ImageView videoIcon;
            ImageView screenShareIcon;
            ImageView whiteboardIcon;
            ImageView directionIcon;
            LinearLayout sessionHolder;
        }
    }
}
