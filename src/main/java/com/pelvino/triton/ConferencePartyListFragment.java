/*
 * Shows the participants of one conference call as a list, and lets the user act on the whole call
 * through an overflow menu or on one participant by tapping a row. onStart looks the call up in
 * AppController by the id given to setConferenceId, picks the host contact used in the title, and
 * calls refreshList. refreshList reads the call's participant list, sorts it by name and passes it
 * to the inner adapter, which drops the own user, copies contact presence onto each entry, builds
 * avatar requests and updates the title count. Menu choices call the Moca conference API with the
 * call's session id and show a toast when the returned status is not OK. A static instance
 * reference, set in onAttach, lets other code ask isConferenceActive.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor sets the inherited contentType, and its ordinal is passed to every toast this
 * fragment shows.
 */
public class ConferencePartyListFragment extends BaseFragment {

    /**
     * Held by the fragment but filled and read only by ParticipantAdapter; setParticipants clears
     * it and adds one request per kept participant, in the same order as the adapter's list, and
     * getView reads it by row position.
     */
    private final List<ImageLoader.ImageRequest> avatarItems = new ArrayList<>();

    /**
     * Last fragment attached; set only in onAttach, so isConferenceActive also checks
     * isCurrentlyActive before trusting it.
     */
    private static ConferencePartyListFragment instance = null;
    /**
     * Static, so it is shared by every instance; onStart sets it before the first updateTitle call
     * reads it.
     */
    private static ChatHelper.Contact currentBuddy = null;
    private ListView listView;
    private ParticipantAdapter adapter;

    /**
     * Set through setConferenceId before the fragment starts; onStart and getParticipants both
     * look the call up again with it, so each refresh reads the call's current entry.
     */
    private String conferenceId = null;

    /**
     * Only colored in onCreateView and hidden in onStart.
     */
    private TextView contactsView = null;
    /**
     * Resolved in onStart; menus, the title and the adapter all read it, so they rely on onStart
     * having found the call.
     */
    private ChatHelper.CallInfo conference = null;

    /**
     * Number of rows after the own user is filtered out; setParticipants updates it before calling
     * updateTitle, which shows it in the subtitle.
     */
    private int participantCount = 0;

    /**
     * The open overflow popup or null; showMoreMenu dismisses and clears any existing one first,
     * so at most one is open.
     */
    private PopupMenu2 menuPopup = null;
    /**
     * Rebuilt on each showMoreMenu(true); each item's key is the string onMoreMenuSelected
     * switches on.
     */
    private final List<PopupMenu2.MenuItem2> menuItems = new ArrayList<>();

    /**
     * The open per-participant popup or null, handled the same way as menuPopup by showInviteMenu.
     */
    private PopupMenu2 invitePopup = null;
    /**
     * Rebuilt for each tapped participant; keys are matched in onInviteMenuSelected.
     */
    private final List<PopupMenu2.MenuItem2> inviteItems = new ArrayList<>();

    public static ConferencePartyListFragment getInstance() {
        return instance;
    }

    public ConferencePartyListFragment() {
        adapter = null;
        contentType = ChatHelper.ScreenType.ConfPartyList;
    }

    /**
     * True only when a fragment exists and is currently active; an empty or null confId matches
     * any active list, otherwise the shown call's session id must be equal. Example: with
     * sessionId "abc", confId "abc" gives true and "xyz" gives false; a null conference gives
     * false.
     */
    public  static boolean isConferenceActive(String confId) {
        ConferencePartyListFragment fragment = getInstance();
        if ( fragment != null && fragment.isCurrentlyActive()) {
            if ( !TextUtils.isEmpty(confId)) {
                ChatHelper.CallInfo conf = fragment.conference;
                if ( conf != null && conf.sessionId.equals(confId)) return true;
            }
            else {
                return true;
            }
        }
        return false;
    }

    private static void setInstance(ConferencePartyListFragment fragment) {
        instance = fragment;
    }

    /**
     * Builds the title from conference and currentBuddy and the subtitle from participantCount, so
     * it needs onStart to have set both fields; it runs from onStart and from each non-empty
     * setParticipants.
     */
    private void updateTitle() {

        String chatName = "";
        // A scheduled call takes its meeting title by session id; with no meeting found the title
        // stays empty.
        if ( conference.isScheduled) {
            ChatHelper.MeetingInfo meetingInfo = AppController.getInstance().findMeetingById(conference.sessionId);
            if ( meetingInfo != null) {
                chatName = meetingInfo.title;
            }
        } else {

            String incomingName;
            // An ad-hoc call is named after its host: the host contact for incoming calls, the own
            // account name for outgoing ones.
            if (conference.direction == ChatHelper.CallDirection.Incoming) {
                incomingName = currentBuddy.displayName;
            } else {
                incomingName = MainActivity.accountInfo.displayName;
            }
            chatName = LanguageManager.formatString("", "%s's Conference", incomingName);
        }

        // The count is turned into text by concatenation, so 3 participants give "Participants
        // (3)" before localization.
        String subtitle = LanguageManager.formatString("", "Participants (%s)", ""+participantCount);

        MainActivity.getInstance().applyTitleAndHide(true, chatName, subtitle);
    }

    /**
     * Only inflates and colors views; listeners and data are wired in onStart, once the call is
     * known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conf_party_list_fragment, container, false);

        contactsView = view.findViewById(R.id.cplfTvContacts);
        listView = view.findViewById(R.id.cplfListView);
        RelativeLayout root = view.findViewById(R.id.cplfRlRoot);

        contactsView.setBackgroundColor(MainActivity.getHighlightColor());
        contactsView.setTextColor(MainActivity.getDisplayNameColor());

        root.setBackgroundColor(MainActivity.getThemeColorAccent());
        listView.setBackgroundColor(MainActivity.getThemeColorAccent());

        return view;
    }

    /**
     * The adapter decides whether a menu opens for the tapped row.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.selectParticipant(position);
    }

    /**
     * Runs the chosen action and then always closes the menu. status stays null when nothing was
     * selected or for actions that make no Moca call (add participant, view meeting info), so the
     * failure toast only follows SDK calls.
     */
    private void onMoreMenuSelected(int index, boolean selected, PopupMenu2.MenuItem2 menuItem) {

        MOCA_STATUS_CODE status = null;

        if ( selected) {
            switch (menuItem.key) {
                case "add participant":
                    ContactsPickerFragment.PickerType pickerType;
                    // The picker type follows the call's media: a video call opens the group video
                    // picker, any other call the group audio picker.
                    if (conference.isVideo() ) {
                        pickerType = ContactsPickerFragment.PickerType.GroupVideoCall;
                    } else {
                        pickerType = ContactsPickerFragment.PickerType.GroupAudioCall;
                    }
                    ContactsPickerFragment.openPicker(pickerType, conference.groupId, conference.callId, "add participant", "");
                    break;

                case "mute all":
                    // Success shows a confirmation toast here; a failure falls through to the
                    // shared toast below.
                    status = Moca.instance().conferenceMuteAll(conference.sessionId);
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        String message = "Mute All";
                        message = LanguageManager.getLocalized("D192", message);
                        ToastHelper.showToastWithDuration(message, contentType.ordinal());
                    }
                    break;

                case "unmute all":
                    status = Moca.instance().conferenceUnmuteAll(conference.sessionId);
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        String message = "Unmute All";
                        message = LanguageManager.getLocalized("D193", message);
                        ToastHelper.showToastWithDuration(message, contentType.ordinal());
                    }
                    break;

                case "end all":
                    // End all first ends document sharing with true and then ends the conference;
                    // leave does the same with false and leaves instead.
                    CallHelper.endDocShare(true, conference.sessionId);
                    status = Moca.instance().conferenceEnd(conference.sessionId);
                    break;

                case "leave":
                    CallHelper.endDocShare(false, conference.sessionId);
                    status = Moca.instance().conferenceLeave(conference.sessionId);
                    break;

                case "lecture mode":
                    // Asks for the opposite of the current mode and flips the local flag only when
                    // the SDK accepts, so the next menu label stays in step. Example: lectureMode
                    // false, request true, OK, flag becomes true, and the menu next offers
                    // "Lecture Mode Off".
                    status = Moca.instance().conferenceLectureMode(conference.sessionId, !conference.lectureMode);
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        conference.lectureMode = !conference.lectureMode;
                    }
                    break;

                case "clear spotlight":
                    // An empty URI clears the spotlight; only pendingSpotlightUri is reset, while
                    // the menu's clear item depends on pinnedParty.
                    status = Moca.instance().conferenceSpotlight(conference.sessionId, "");
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        conference.pendingSpotlightUri = "";
                    }
                    break;

                case "notify host":
                    status = Moca.instance().notifyScheduledMeetingJoined(conference.sessionId, conference.hostNumber);
                    break;

                case "view meeting info":
                    // Marks the stored meeting as view-only before opening a copy of it.
                    ChatHelper.MeetingInfo meeting = AppController.getInstance().findMeetingById(conference.sessionId);
                    if ( meeting != null) {
                        meeting.viewOnly = true;
                        openCreateMeeting(meeting);
                    }
                    break;
            }
            if (status != null) {
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    String s = LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                    ToastHelper.showToastWithDuration(s, contentType.ordinal());
                }
            }
        }
        // Runs for both selected and unselected results, closing the popup either way.
        showMoreMenu(false);
    }

    /**
     * With show false it only dismisses; with true it builds the item list from the call's current
     * state and opens a new popup.
     */
    private void showMoreMenu(boolean show) {

        if ( menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }

        if ( show == false) return;

        menuItems.clear();

        // Host-only actions are gated by isOwnerMode plus the call's allowed actions, while End
        // all checks the host number against the own user.
        boolean isHost = conference.isOwnerMode;

        if ( isHost && conference.isActionAllowed("addparty")) {
            String addParticipant = LanguageManager.getLocalized("D176", "Add Participant");
            menuItems.add(new PopupMenu2.MenuItem2("add participant", -1, addParticipant));
        }

        if ( conference.isScheduled ) {
            if (isHost && conference.isActionAllowed("party")) {
                String muteAllTitle = LanguageManager.getLocalized("D192", "Mute all");
                menuItems.add(new PopupMenu2.MenuItem2("mute all", -1, muteAllTitle));

                String unmuteAllTitle = LanguageManager.getLocalized("D193", "Unmute all");
                menuItems.add(new PopupMenu2.MenuItem2("unmute all", -1, unmuteAllTitle));

                // The label names what the toggle will do: while lecture mode is off the item
                // offers turning it on.
                String lectureModeStringId = "D195"; // Lecture mode off
                String lectureModeTitle = "Lecture Mode Off";
                if ( !conference.lectureMode) {
                    // Lecture mode on
                    lectureModeStringId = "D194";
                    lectureModeTitle = "Lecture Mode On";
                }
                lectureModeTitle = LanguageManager.getLocalized(lectureModeStringId, lectureModeTitle);
                menuItems.add(new PopupMenu2.MenuItem2("lecture mode", -1, lectureModeTitle));
            }

            // Notify Host appears only for a scheduled call whose progress is "waiting".
            if ( conference.progress.equals("waiting")) {
                String notifyHostTitle = LanguageManager.getLocalized("", "Notify Host");
                menuItems.add(new PopupMenu2.MenuItem2("notify host", -1, notifyHostTitle));
            }
        }

        if ( !TextUtils.isEmpty(conference.pinnedParty)) {
            String title = LanguageManager.getLocalized("D313", "Clear spotlight");
            menuItems.add(new PopupMenu2.MenuItem2("clear spotlight", -1, title));
        }

        // Leave is added for every call, whatever its state.
        String leaveTitle = LanguageManager.getLocalized("D326", "Leave");
        menuItems.add(new PopupMenu2.MenuItem2("leave", -1, leaveTitle));

        // End all needs a scheduled call hosted by the own user.
        if ( conference.isScheduled && MainActivity.isOwnUser(conference.hostNumber) ) {
            String endTitle = LanguageManager.getLocalized("D197", "End all");
            menuItems.add(new PopupMenu2.MenuItem2("end all", -1, endTitle));
        }

        if ( conference.isScheduled ) {
            String viewMeetingTitle = LanguageManager.getLocalized("", "View meeting info");
            menuItems.add(new PopupMenu2.MenuItem2("view meeting info", -1, viewMeetingTitle));
        }

        if ( menuItems.size() == 0) return ;

        FragmentActivity activity = getActivity();
        // Popup has an empty title with titles disabled and is placed at the top end of the
        // screen.
        menuPopup = new PopupMenu2(activity, -1, null, "");

        menuPopup.setItems(menuItems, (position, itemSelected, menuItem) -> {
            onMoreMenuSelected(position, itemSelected, menuItem);
        });
        menuPopup.setWidth(ScreenUtils.dpToPx(240));
        menuPopup.setItemPadding(ScreenUtils.dpToPx(10));
        menuPopup.setCancelableOnTouchOutside(true);
        menuPopup.setGravity(Gravity.END | Gravity.TOP);
        menuPopup.setTitleEnabled(false);
        menuPopup.show();

    }

    /**
     * p is the entry captured when showInviteMenu built the popup, so actions apply to the row
     * that was tapped.
     */
    private void onInviteMenuSelected(ChatHelper.ParticipantEntry p, int index, boolean selected, PopupMenu2.MenuItem2 menuItem) {

        MOCA_STATUS_CODE status = null;

        if ( selected) {
            switch (menuItem.key) {
                case "mute":
                    // Mute toggles on the entry's current isMuted; the entry itself is not changed
                    // here.
                    if ( p.isMuted) {
                        status = Moca.instance().conferenceUnmuteParticipant(conference.sessionId, p.id);
                    } else {
                        status = Moca.instance().conferenceMuteParticipant(conference.sessionId, p.id);
                    }
                    break;

                case "invite":
                    List<String> invitees = new ArrayList<>();
                    invitees.add(p.id);
                    // The "invite" key covers both labels: a participant who left is added back,
                    // marked "waiting" and the rows redrawn; anyone else is removed, with no local
                    // change.
                    if ( p.status.equals("left")) {
                        status = Moca.instance().conferenceAddParticipants(conference.sessionId, invitees);
                        if ( status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            p.status = "waiting";
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        status = Moca.instance().conferenceRemoveParticipants(conference.sessionId, invitees);
                    }
                    break;

                case "change role":
                    // The role change is requested with true for this participant.
                    status = Moca.instance().conferenceChangeRole(conference.sessionId, p.id, true);
                    break;

                case "spotlight":
                    String remoteUri = p.id;
                    // Spotlighting the already pinned participant sends an empty URI, which clears
                    // it. Example: with pinnedParty "u1", tapping u1 sends "" and tapping u2 sends
                    // "u2".
                    if ( conference.pinnedParty != null && conference.pinnedParty.equals(remoteUri)) {
                        remoteUri = "";
                    }
                    status = Moca.instance().conferenceSpotlight(conference.sessionId, remoteUri);
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        conference.pendingSpotlightUri = remoteUri;
                    }
                    break;
            }

            if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                String s = LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration(s, contentType.ordinal());
            }
        }

        // Closes the popup whether or not an item was chosen.
        showInviteMenu(false, null);
    }

    /**
     * Dismisses any open popup first; show false or a null entry stops there.
     */
    private void showInviteMenu(boolean show, ChatHelper.ParticipantEntry entry) {

        if ( invitePopup != null) {
            invitePopup.dismiss();
            invitePopup = null;
        }

        if ( show == false) return;

        if ( entry == null) return;

        inviteItems.clear();

        // A scheduled call with invite permission offers mute/unmute and invite/remove; otherwise
        // only a participant who left gets Invite.
        if ( conference.isScheduled && conference.isActionAllowed("invite")) {

            String muteTitle = entry.isMuted ? "Unmute" : "Mute";
            muteTitle = LanguageManager.getLocalized(entry.isMuted ? "" : "D76", muteTitle);
            inviteItems.add(new PopupMenu2.MenuItem2("mute", -1, muteTitle));

            String inviteTitle = entry.status.equals("left") ? "Invite" : "Remove";
            inviteTitle = LanguageManager.getLocalized(entry.status.equals("left") ? "W40" : "D199", inviteTitle);
            inviteItems.add(new PopupMenu2.MenuItem2("invite", -1, inviteTitle));

        } else if ( entry.status.equals("left")) {
            String inviteTitle = LanguageManager.getLocalized("W40", "Invite");
            inviteItems.add(new PopupMenu2.MenuItem2("invite", -1, inviteTitle));
        }

        // Spotlight needs owner mode, a video call, and a joined participant with video; the label
        // changes to clear when that participant is already pinned.
        if ( conference.isOwnerMode && conference.isVideo() && entry.hasVideo() && entry.status.equals("joined")) {
            String spotlightTitle = LanguageManager.getLocalized("D312", "Spotlight");
            if ( conference.pinnedParty != null && conference.pinnedParty.equals(entry.id)) {
                spotlightTitle = "Clear Spotlight";
                spotlightTitle = LanguageManager.getLocalized("D313", spotlightTitle);
            }
            inviteItems.add(new PopupMenu2.MenuItem2("spotlight", -1, spotlightTitle));
        }

        // The list can be empty, for example a joined audio-only participant in an ad-hoc call,
        // and then no popup opens even though selectParticipant asked for one.
        if ( inviteItems.size() == 0) return ;

        FragmentActivity activity = getActivity();
        // The popup title is the participant's name.
        invitePopup = new PopupMenu2(activity, -1, null, entry.name);

        invitePopup.setItems(inviteItems, (position, itemSelected, menuItem) -> {
            onInviteMenuSelected(entry, position, itemSelected, menuItem);
        });
        invitePopup.setWidth(ScreenUtils.dpToPx(200));
        invitePopup.setItemPadding(ScreenUtils.dpToPx(10));
        invitePopup.setCancelableOnTouchOutside(true);
        invitePopup.show();
    }

    /**
     * Closes both popups so neither stays open over a screen that is no longer in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        showMoreMenu(false);
        showInviteMenu(false, null);
    }

    /**
     * Only the more-menu item is handled here; any other id goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.action_chat_more_menu ) {
            showMoreMenu(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects the menu to contain action_chat_more_menu; sets its tinted icon, localized title and
     * visibility on each prepare.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        Drawable moreIcon = ImageUtils.getTintedDrawable(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getTabColor(true));
        MenuItem item = menu.findItem(R.id.action_chat_more_menu);

        String title = LanguageManager.getLocalized("D45", "More");
        item.setTitle(title);

        menu.findItem(R.id.action_chat_more_menu).setIcon(moreIcon).setVisible(true);
    }

    /**
     * Copies the meeting's fields into a new MeetingInfo with editMode false, adding invitees into
     * the new object's list, and opens the meeting screen with it; any exception abandons opening
     * without a message.
     */
    private void openCreateMeeting(ChatHelper.MeetingInfo meetingInfo) {
        try {
            ChatHelper.MeetingInfo detailsView = new ChatHelper.MeetingInfo();
            detailsView.id = meetingInfo.id;
            detailsView.title = meetingInfo.title;
            detailsView.notes = meetingInfo.notes;
            detailsView.invitees.addAll(meetingInfo.invitees);
            detailsView.startTime = meetingInfo.startTime;
            detailsView.endTime = meetingInfo.endTime;
            detailsView.timezone = meetingInfo.timezone;
            detailsView.recurrenceType = meetingInfo.recurrenceType;
            detailsView.durationType = meetingInfo.durationType;
            detailsView.pin = meetingInfo.pin;
            detailsView.viewOnly = meetingInfo.viewOnly;
            detailsView.host = meetingInfo.host;
            detailsView.editMode = false;

            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CreateMeeting, detailsView);
        }
        catch (Exception e) {
            return;
        }
    }
    
    /**
     * If the call cannot be found the fragment goes back and returns before any view or field is
     * used.
     */
    @Override
    public void onStart() {
        super.onStart();

        conference = AppController.getInstance().findCall(conferenceId, null);
        if ( conference == null) {
            MainActivity.getInstance().onBackPressed();
            return;
        }

        // The host contact is the own user when owning and hosting; otherwise it is looked up by
        // host number and created when absent, so updateTitle can read its display name.
        if ( conference.isOwnerMode && MainActivity.isOwnUser(conference.hostNumber) ) {
            currentBuddy = ChatHelper.Contact.self(false);
        } else {
            currentBuddy = AppController.getInstance().findContact(conference.hostNumber);
            if ( currentBuddy == null) {
                currentBuddy = AppController.getInstance().getOrCreateContact(conference.hostNumber, null, null);
            }
        }

        contactsView.setVisibility(View.GONE);
        // The click listener is set again on each start.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            onItemClick(parent, view, position, id);
        });
        // currentBuddy must already be set here, because a non-empty list makes setParticipants
        // call updateTitle; the "onStart" event skips the presence filter.
        refreshList("onStart", null);

        updateTitle();
    }

    /**
     * conferenceId must be a String or null; any other type throws ClassCastException.
     */
    public void setConferenceId(Object conferenceId) {
        this.conferenceId = (String) conferenceId;
    }

    /**
     * A null list means a presence update about someone outside the call, an empty one means the
     * call or its participants are missing; both keep the current rows. The adapter is created on
     * the first non-empty list.
     */
    public void refreshList(String event, String data) {

        List<ChatHelper.ParticipantEntry> participants = getParticipants(event, data);

        if ( participants == null) return;
        if ( participants.size() == 0) return;

        if ( adapter == null) {
            adapter = new ParticipantAdapter(getActivity());
            listView.setAdapter(adapter);
        }
        adapter.setParticipants(participants);
    }

    /**
     * Looks the call up afresh; returns an empty list when the call or its participants are
     * missing and null only for an unrelated presence event.
     */
    private List<ChatHelper.ParticipantEntry> getParticipants(String event, String data) {

        List<ChatHelper.ParticipantEntry> output = new ArrayList<>();

        ChatHelper.CallInfo confState = AppController.getInstance().findCall(conferenceId, null);
        if ( confState != null && confState.participants != null && confState.participants.size() != 0) {

            // a presence update only matters when it concerns one of the participants
            if ( event.equals("presence") && !TextUtils.isEmpty(data)) {
                boolean found = false;
                for (ChatHelper.ParticipantEntry p : confState.participants) {
                    if (p.id.equals(data)) {
                        found = true;
                        break;
                    }
                }
                if (found == false) return null;
            }

            // Entries go into a separate list, so sorting reorders output and not the call's own
            // list.
            output.addAll(confState.participants);

            // A single entry needs no sort.
            if ( confState.participants.size() > 1) {
                ChatHelper.ParticipantEntry.sortByName(output);
            }
        }

        return output;
    }

    /**
     * The static instance is set before the base class attaches.
     */
    @Override
    public void onAttach(Context context) {
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Rows are the call's participant entries minus the own user; its selection and enabled rules
     * read the outer fragment's conference.
     */
    private class ParticipantAdapter extends BaseAdapter {

        private class ViewHolder {
            private ImageView photo;
            private ImageView blockedIcon;
            private TextView displayName;
            private TextView statusText;
            private TextView initialsText;
            private ImageView selectionIcon;
            private ImageView audioIcon;
            private ImageView videoIcon;
            private ImageView screenShareIcon;
            private ImageView whiteboardIcon;
            private View presenceView;
        }

        private final LayoutInflater inflater;
        private final float iconSize;
        private final List<ChatHelper.ParticipantEntry> participants = new ArrayList<>();

        /**
         * iconSize comes from a dimension resource and sets the square size of each avatar
         * request.
         */
        private ParticipantAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Builds an avatar request keyed by the participant id plus "_", sized iconSize by
         * iconSize, with the photo URI as source and the name's initials as caption.
         */
        private void addAvatar(int position, ChatHelper.ParticipantEntry p) {
            ImageLoader.ImageRequest im = new ImageLoader.ImageRequest(p.id + "_", position, -1);
            im.setSizeFloat(iconSize, iconSize);
            im.setSource(p.photoUri, null);
            im.setCaption(ChatHelper.initials(p.name));
            avatarItems.add(im);
        }

        /**
         * Reads the fragment's avatarItems, which setParticipants fills in step with participants.
         */
        public ImageLoader.ImageRequest getAvatarItem(int position) {
            return avatarItems.get(position);
        }

        public ChatHelper.ParticipantEntry getItem(int index) {
            return participants.get(index);
        }

        @Override
        public int getCount() {
            return participants.size();
        }

        /**
         * Every row reports id 0, so row handling goes by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Only an owner gets a menu, and only when invite or spotlight is allowed or the
         * participant has left; showInviteMenu may still find no items.
         */
        public void selectParticipant(int position) {

            ChatHelper.ParticipantEntry participant = getItem(position);

            if ( conference.isOwnerMode ) {
                if ( conference.isActionAllowed("invite") || conference.isActionAllowed("spotlight") || participant.status.equals("left") ) {
                    showInviteMenu(true, participant);
                }
            }
        }

        /**
         * Only "joined" and "left" rows are enabled; a null status or any other value, such as
         * "waiting", makes the row not clickable.
         */
        public boolean isEnabled(int position) {
            ChatHelper.ParticipantEntry participant = getItem(position);
            String status = participant.status;

            if ( status != null ) {
                if ( status.equals("joined") || status.equals("left") ) return true;
            }
            return false;
        }

        /**
         * Clears rows and avatars, then keeps every entry except the own user, copying the
         * matching contact's presence into the entry. Count and title change only for a non-empty
         * list; an empty one clears rows but leaves the old count.
         */
        public void setParticipants(List<ChatHelper.ParticipantEntry> list) {
            participants.clear();

            avatarItems.clear();

            if ( list != null && list.size() != 0 ) {
                for (int i = 0; i < list.size(); i++) {
                    ChatHelper.ParticipantEntry p = list.get(i);
                    // Skipping the own user keeps it out of the count: 4 entries including self
                    // give 3 rows and "Participants (3)".
                    if (MainActivity.isOwnUser(p.id)) continue;
                    ChatHelper.Contact buddy = AppController.getInstance().findContact(p.id);
                    if ( buddy != null) {
                        // This writes into the shared entry object from the call's list, not a
                        // copy.
                        p.presenceNote = buddy.presence;
                    }
                    participants.add(p);
                    addAvatar(participants.size(), p);
                }
                participantCount = participants.size();
                updateTitle();
            }
            notifyDataSetChanged();
        }

        /**
         * Reuses row views through the ViewHolder stored in the view's tag, filling the holder
         * only when a new row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.conf_party_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.photo = convertView.findViewById(R.id.cpliIvPhoto);
                viewHolder.presenceView = convertView.findViewById(R.id.cpliVBuddyPresence);
                viewHolder.blockedIcon = convertView.findViewById(R.id.cpliIvBlocked);
                viewHolder.displayName = convertView.findViewById(R.id.cpliTvDisplayName);
                viewHolder.initialsText = convertView.findViewById(R.id.cpliTvChar);
                viewHolder.statusText = convertView.findViewById(R.id.cpliTvMobileNumber);
                viewHolder.selectionIcon = convertView.findViewById(R.id.cpliIvSelection);
                viewHolder.audioIcon = convertView.findViewById(R.id.cpliIvAudio);
                viewHolder.videoIcon = convertView.findViewById(R.id.cpliIvVideo);

                // The video icon is decoded and scaled to 32dp once per new row view; recycled
                // rows keep it.
                Bitmap bmp = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.video_call_icon);
                bmp = ImageUtils.scaleBitmap(bmp, ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32));

                viewHolder.videoIcon.setImageBitmap(bmp);
                viewHolder.videoIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                viewHolder.whiteboardIcon = convertView.findViewById(R.id.cpliIvWhiteBoard);
                viewHolder.screenShareIcon = convertView.findViewById(R.id.cpliIvScreenShare);

                viewHolder.photo.setClipToOutline(true);
                viewHolder.initialsText.setClipToOutline(true);

                // The selection icon is always hidden in this list.
                viewHolder.selectionIcon.setVisibility(View.GONE);

                viewHolder.displayName.setTextColor(MainActivity.getDisplayNameColor());

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ChatHelper.ParticipantEntry participant = getItem(position);

            String displayName = participant.name;
            String status = participant.status;

            viewHolder.displayName.setText(displayName);
            viewHolder.statusText.setText(status);

            // Audio icon priority: muted, then on hold, then audio muted, else the normal icon.
            if ( participant.isMuted ) {
                viewHolder.audioIcon.setImageResource(R.drawable.remote_mute);
            } else if ( participant.onHold) {
                viewHolder.audioIcon.setImageResource(R.drawable.hold_selected);
            } else if ( participant.audioMuted ) {
                viewHolder.audioIcon.setImageResource(R.drawable.audio_call_muted_icon);
            } else {
                viewHolder.audioIcon.setImageResource(R.drawable.audio_call_icon);
            }

            // A video participant always shows both icons; without video the audio icon shows only
            // when "audio" is in the media types.
            if ( participant.mediaTypes.contains("video")) {
                viewHolder.audioIcon.setVisibility(View.VISIBLE);
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.videoIcon.setVisibility(View.GONE);
                if ( participant.mediaTypes.contains("audio")) {
                    viewHolder.audioIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.audioIcon.setVisibility(View.GONE);
                }
            }

            if ( participant.mediaTypes.contains("wb")) {
                viewHolder.whiteboardIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.whiteboardIcon.setVisibility(View.GONE);
            }

            // Either share key shows the screen-share icon.
            if ( participant.mediaTypes.contains("appshare:sharer") || participant.mediaTypes.contains("appshare") ) {
                viewHolder.screenShareIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.screenShareIcon.setVisibility(View.GONE);
            }

            // When no contact matches, the presence dot and the blocked icon are hidden.
            ChatHelper.Contact buddy = AppController.getInstance().findContact(participant.id);
            // Without a matching contact the dot is drawn offline and the blocked icon is hidden.
            if ( buddy != null) {
                AppUtils.setPresenceDot(true, buddy.isOnline(), viewHolder.presenceView, participant.presenceNote);
                viewHolder.blockedIcon.setVisibility(buddy.isBlocked ? View.VISIBLE : View.GONE);
            } else {
                AppUtils.setPresenceDot(true, false, viewHolder.presenceView, participant.presenceNote);
                viewHolder.blockedIcon.setVisibility(View.GONE);
            }

            // The avatar request at the same position supplies photo or initials for this row.
            MainActivity.helper.display(viewHolder.photo, viewHolder.initialsText, getAvatarItem(position));

            return convertView;
        }
    }
}
