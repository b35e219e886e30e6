/*
 * Shows a dialog that lists scheduled meetings with the latest start time first. Each row offers
 * join, edit and delete buttons and a popup menu of further actions. init inflates the layout and
 * must run before showMeetings. showMeetings sorts the given list, marks a row unread when its id
 * is not in the app's stored id list, and hands the rows to the inner adapter. The adapter fills
 * in display text and builds one avatar request per row, in lists indexed by position that binding
 * later reads. Menu actions store the meeting id, open the create-meeting screen, join through
 * CallHelper or call the SDK, and opening a meeting closes this dialog.
 */
package com.pelvino.triton.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.CallHelper;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatHelper.MeetingInfo;
import com.pelvino.triton.AppController;
import com.pelvino.triton.CreateMeetingFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.MeetingsFragment;
import com.pelvino.triton.R;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MeetingListDialog extends Dialog {

    private final Context context;
    /**
     * Avatar edge length in pixels: the profile icon dimension divided by three, so 120 px gives
     * 40 px. It is used as both width and height of each avatar request.
     */
    private final float iconSize;

    private TextView titleView;
    private RecyclerView meetingList;
    /**
     * Rows currently shown, refilled by showMeetings. getItemCount also reads this list, so it
     * must stay the same size as the adapter's items and avatars lists.
     */
    private final List<MeetingInfo> meetings = new ArrayList<>();
    private final MeetingListAdapter adapter = new MeetingListAdapter();
    /**
     * Avatar requests that run parallel to the adapter's items: entry i belongs to row i and is
     * read back by onBindViewHolder through avatars.get(position).
     */
    private final List<ImageLoader.ImageRequest> avatars = new ArrayList<>();
    /**
     * Kept so confirmDelete can refuse to open a second alert while one is showing, and so
     * dismissDeleteDialog can close it from outside.
     */
    private AlertDialog deleteDialog = null;
    /**
     * The last popup opened by showMoreMenu, held so that dismiss can close it together with the
     * dialog.
     */
    private PopupMenu moreMenu;

    public MeetingListDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        Resources resources = MainActivity.getInstance().getResources();
        iconSize = resources.getDimension(R.dimen.buddy_profile_icon_size)/3.0f;
        AppUtils.hideKeyboard();
        // The window feature must be requested before setContentView, which createContentView
        // calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Sends a cancel update straight to the SDK with no confirmation. The schedule object is
     * rebuilt field by field from the list entry, and the participants are added into its own
     * list.
     */
    private void cancelMeeting(MeetingInfo meetingInfo){
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        meeting.id = meetingInfo.id;
        meeting.host = meetingInfo.host;
        meeting.title = meetingInfo.title;
        meeting.participants.addAll(meetingInfo.participants);
        meeting.startTime = meetingInfo.startTime;
        meeting.endTime = meetingInfo.endTime;
        meeting.waitForLobby = meetingInfo.waitForLobby;
        Moca.instance().updateMeeting("cancel", meeting);
    }
    /**
     * Builds a schedule object that holds only id, host and title and routes it through
     * confirmDelete, so nothing reaches the SDK until the user confirms.
     */
    private void deleteMeeting(MeetingInfo meetingInfo){
        MOCA_SCHEDULE_MEETING meeting = new MOCA_SCHEDULE_MEETING();
        meeting.id = meetingInfo.id;
        meeting.host = meetingInfo.host;
        meeting.title = meetingInfo.title;
        MeetingListDialog.this.confirmDelete(meeting);
    }
    private void joinMeeting(MeetingInfo meetingInfo){
        CallHelper.joinMeeting(meetingInfo);
    }
    /**
     * Closing with the button also clears the in-memory unread flags. The stored id list is
     * untouched, so a later showMeetings can mark the same meetings bold again.
     */
    private void onCloseClick(View v) {
        dismiss();
        clearUnread();
    }

    /**
     * Builds the avatar request for one row. The own user gets a self contact and the account
     * picture. Anyone else is looked up, and getOrCreateContact is used when findContact returns
     * null.
     */
    private void addAvatar(int position, MeetingInfo meetingInfo) {
        ChatHelper.Contact contact;
        if(MainActivity.isOwnUser(meetingInfo.host)){
            contact = ChatHelper.Contact.self(false);
        }else {
            contact = AppController.getInstance().findContact(meetingInfo.host);
            if (contact == null) {
                contact = AppController.getInstance().getOrCreateContact(meetingInfo.host, null, null);
            }
        }
        // The key joins mobile number and version with an underscore, so a changed contact version
        // gives a different key. The position is stored with the request.
        ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.version, position, -1);
        request.setSizeFloat(iconSize, iconSize);

        if(MainActivity.isOwnUser(meetingInfo.host))
            request.setSource(MainActivity.accountInfo.picturePath, null);
        else
            request.setSource(contact.picturePath, contact.picturePath);
        request.setCaption(ChatHelper.initials(contact.displayName));
        avatars.add(request);
    }
    private boolean canCancel(MeetingInfo meetingInfo){
        return false;
    }
    /**
     * Shows a confirm alert and returns at once if one is already showing, so repeated taps don't
     * stack alerts. Only the positive button calls updateMeeting with delete, and a status other
     * than OK raises a toast.
     */
    private void confirmDelete(final MOCA_SCHEDULE_MEETING meeting) {
        if (deleteDialog != null && deleteDialog.isShowing())
            return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
        dialogBuilder.setTitle(LanguageManager.getLocalized("", "Are you sure want to delete Meeting?"));
        dialogBuilder.setMessage(meeting.title);
        dialogBuilder.setPositiveButton(LanguageManager.getLocalized("", "Delete"), (dialog, id) -> {

            dialog.dismiss();
            MOCA_STATUS_CODE status = Moca.instance().updateMeeting("delete", meeting);
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastHelper.showToastWithDuration(LanguageManager.getLocalized("W107", "Unable to process. Try again later"), -1);
            }

        });

        dialogBuilder.setNegativeButton(LanguageManager.getLocalized("V50", "Cancel"), (dialog, id) -> dialog.dismiss());

        deleteDialog = dialogBuilder.create();
        deleteDialog.setCancelable(true);
        deleteDialog.show();
    }
    /**
     * Opens the create-meeting screen with a copy of the entry, so setting editMode does not touch
     * the list item. Participants go into a new list, while options and extras are shared
     * references. The dialog is dismissed whether showScreen returns or throws.
     */
    private void openMeeting(MeetingInfo meetingInfo, boolean editable) {
        try {
            MeetingInfo meeting = new MeetingInfo();
            meeting.id = meetingInfo.id;
            meeting.title = meetingInfo.title;
            meeting.host = meetingInfo.host;
            meeting.participants.addAll(meetingInfo.participants);
            meeting.startTime = meetingInfo.startTime;
            meeting.endTime = meetingInfo.endTime;
            meeting.notes = meetingInfo.notes;
            meeting.durationType = meetingInfo.durationType;
            meeting.options = meetingInfo.options;
            meeting.waitForLobby = meetingInfo.waitForLobby;
            meeting.viewOnly = meetingInfo.viewOnly;
            meeting.extras = meetingInfo.extras;
            meeting.editMode = editable;
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.CreateMeeting, meeting);
            dismiss();
        } catch (Exception ignore) {
            dismiss();
        }
    }
    /**
     * Closes any open popup menu first so it does not outlive the dialog.
     */
    @Override
    public void dismiss() {
        adapter.dismissMenu();
        super.dismiss();
    }
    /**
     * Lets callers close a showing delete alert and drop the reference to it.
     */
    public void dismissDeleteDialog(){
        if(deleteDialog != null){
            if(deleteDialog.isShowing()){
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
    }
    /**
     * Inflates and installs the layout, then looks up the title and list views that showMeetings
     * writes to. Call it through init before showMeetings, or those fields stay null.
     */
    public View createContentView() {

        View contentView = View.inflate(context, R.layout.meeting_list_dialog, null);
        this.setContentView(contentView);

        titleView = findViewById(R.id.mldTvRequestTitle);
        ImageView closeButton = findViewById(R.id.mldIvClose);
        titleView.setTextColor(MainActivity.getTabColor(true));
        titleView.setBackgroundColor(MainActivity.getSecondaryColor());
        meetingList = findViewById(R.id.mldRvRequestList);
        meetingList.setBackgroundColor(MainActivity.getThemeColorAccent());
        closeButton.setOnClickListener(v -> onCloseClick(v));

        return contentView;
    }

    public void init() {
        createContentView();
    }

    @Override
    public void show() {
        super.show();
    }

    public void setMeetings(List<MeetingInfo> meetingsInfo) {
        showMeetings(meetingsInfo);
    }

    /**
     * Refills the rows and returns the RecyclerView. The caller's list is sorted in place and its
     * entries' unread flags are overwritten, so the caller sees both changes. A null or empty
     * input leaves meetings empty and dismisses the dialog instead of binding anything.
     */
    public RecyclerView showMeetings(List<MeetingInfo> meetingsInfo) {
        meetings.clear();

        // Fetched once before the loop, then checked with contains for each meeting.
        List<String> ignored = AppController.getInstance().getIgnoredNumbers();
        if (meetingsInfo != null && meetingsInfo.size() != 0){
            Collections.sort(meetingsInfo, new MeetingDateComparator());
            for (MeetingInfo meetingInfo : meetingsInfo) {
                // meetings whose id is not in the stored list are shown in bold
                meetingInfo.unread = !ignored.contains(meetingInfo.id);
                meetings.add(meetingInfo);
            }
        }
        if (meetings.size() != 0) {
            titleView.setText(LanguageManager.getLocalized("D184", "Meetings List"));
            adapter.setMeetings(meetings);
            // A new layout manager and animator are set on every call that has rows, and the same
            // adapter instance is attached again.
            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance(), RecyclerView.VERTICAL, false);
            meetingList.setLayoutManager(layoutManager);
            meetingList.setItemAnimator(new DefaultItemAnimator());
            meetingList.setAdapter(adapter);
        }  else {
            dismiss();
        }
        return meetingList;
    }
    public void clearUnread() {
        if (meetings.size() > 0){
            for (MeetingInfo meetingInfo: meetings){
                if (meetingInfo.unread)
                    meetingInfo.unread = false;
            }
        }
    }
    /**
     * Holds the bound rows and fills the outer avatars list. Its item count comes from the outer
     * meetings list, which showMeetings keeps equal to items by passing that same list to
     * setMeetings.
     */
    private class MeetingListAdapter extends RecyclerView.Adapter<MeetingListAdapter.MeetingViewHolder> {

        private final List<MeetingInfo> items = new ArrayList<>();

        private void dismissMenu() {
            if (moreMenu != null)
                moreMenu.dismiss();
        }

        private void onJoinClick(MeetingInfo meetingInfo, View v) {
            MeetingListDialog.this.joinMeeting(meetingInfo);
        }
        private void onEditClick(MeetingInfo meetingInfo, View v) {
            MeetingListDialog.this.openMeeting(meetingInfo, true);
        }

        private void onDeleteClick(MeetingInfo meetingInfo, View v) {
            deleteMeeting(meetingInfo);
        }

        /**
         * A new listener is made on every bind and captures that row's holder and meeting. The id
         * check limits it to the more button.
         */
        private class MoreButtonClickListener implements View.OnClickListener {
            private final MeetingViewHolder holder;
            private final MeetingInfo meeting;

            private MoreButtonClickListener(MeetingViewHolder holder, MeetingInfo meeting) {
                this.holder = holder;
                this.meeting = meeting;
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.mliIvMore) {
                    showMoreMenu(holder, meeting);
                }
            }
        }
        /**
         * Join, edit and view store the meeting id, so later showMeetings calls draw that row in
         * normal weight; delete and cancel do not. Edit and view set viewOnly on the list entry
         * itself before openMeeting copies it. Always returns true, marking the click as consumed.
         */
        private boolean onMoreItemSelected(MeetingInfo meetingInfo, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_meeting_join:
                    AppController.getInstance().addIgnoredNumber(meetingInfo.id);
                    joinMeeting(meetingInfo);
                    break;
                case R.id.action_meeting_edit:
                    AppController.getInstance().addIgnoredNumber(meetingInfo.id);
                    meetingInfo.viewOnly = false;
                    openMeeting(meetingInfo, true);
                    break;
                case R.id.action_meeting_delete:
                    deleteMeeting(meetingInfo);
                    break;
                case R.id.action_meeting_cancel:
                    cancelMeeting(meetingInfo);
                    break;
                case R.id.action_meeting_view:
                    meetingInfo.viewOnly = true;
                    AppController.getInstance().addIgnoredNumber(meetingInfo.id);
                    openMeeting(meetingInfo, false);
                    break;
            }
            return true;
        }

        /**
         * Builds a new popup on each tap and keeps it in moreMenu. Edit and delete appear only
         * when the own user hosts the meeting, and cancel follows canCancel.
         */
        private void showMoreMenu(MeetingViewHolder holder, MeetingInfo meetingInfo) {
            moreMenu = new PopupMenu(MainActivity.getInstance(), holder.moreButton);
            moreMenu.getMenuInflater().inflate(R.menu.meetings_more_menu, moreMenu.getMenu());
            MenuItem joinItem = moreMenu.getMenu().findItem(R.id.action_meeting_join);
            MenuItem editItem = moreMenu.getMenu().findItem(R.id.action_meeting_edit);
            editItem.setVisible(MainActivity.isOwnUser(meetingInfo.host));
            MenuItem deleteItem = moreMenu.getMenu().findItem(R.id.action_meeting_delete);
            deleteItem.setVisible(MainActivity.isOwnUser(meetingInfo.host));
            MenuItem cancelItem = moreMenu.getMenu().findItem(R.id.action_meeting_cancel);
            cancelItem.setVisible(canCancel(meetingInfo));
            moreMenu.setOnMenuItemClickListener((item) -> onMoreItemSelected(meetingInfo, item));
            moreMenu.show();
        }
        @Override
        public void onBindViewHolder(@NonNull MeetingViewHolder holder, int position) {
            MeetingInfo meetingInfo = items.get(position);
            holder.verticalView.setVisibility((position == items.size()-1) ? View.GONE : View.VISIBLE);

            holder.titleText.setText(meetingInfo.title);

            // The line shows the id, then " - " and the start text, then the duration in
            // parentheses, each part only when it is not empty. For example id 42, start text Mon
            // 10:00 and duration Open give "42 - Mon 10:00 (Open) ".
            StringBuilder builder = new StringBuilder();
            builder.append(meetingInfo.id);
            if (!TextUtils.isEmpty(meetingInfo.startTimeText)) {
                builder.append(" - ");
                builder.append(meetingInfo.startTimeText);
            }
            if (!TextUtils.isEmpty(meetingInfo.durationText)) {
                builder.append(" (");
                builder.append(meetingInfo.durationText);
                builder.append(") ");
            }

            holder.meetingId.setText(builder.toString());

            // avatars.get(position) relies on setMeetings having added one request per row in the
            // same order.
            MainActivity.helper.display(holder.hostAvatar, holder.hostInitial, avatars.get(position));

            holder.hostName.setText(meetingInfo.hostName);

            holder.participantsText.setText(meetingInfo.participantsText);

            holder.notesText.setVisibility(TextUtils.isEmpty(meetingInfo.notes)?View.GONE:View.VISIBLE);
            holder.notesText.setText(meetingInfo.notes);

            holder.hostAvatar.setClipToOutline(true);
            holder.hostInitial.setClipToOutline(true);

            holder.joinButton.setOnClickListener(v -> MeetingListAdapter.this.onJoinClick(meetingInfo, v));
            holder.editButton.setOnClickListener(v -> MeetingListAdapter.this.onEditClick(meetingInfo, v));
            holder.deleteButton.setOnClickListener(v -> MeetingListAdapter.this.onDeleteClick(meetingInfo, v));
            holder.moreButton.setOnClickListener(new MoreButtonClickListener(holder, items.get(position)));

            // Both branches set the weight, because recycled holders keep the typeface of the row
            // they last showed.
            if (meetingInfo.unread) {
                holder.titleText.setTypeface(null, Typeface.BOLD);
                holder.hostName.setTypeface(null,Typeface.BOLD);
                holder.meetingId.setTypeface(null, Typeface.BOLD);
                holder.participantsText.setTypeface(null, Typeface.BOLD);
            } else {
                holder.titleText.setTypeface(null, Typeface.NORMAL);
                holder.hostName.setTypeface(null,Typeface.NORMAL);
                holder.meetingId.setTypeface(null, Typeface.NORMAL);
                holder.participantsText.setTypeface(null,Typeface.NORMAL);
            }
        }

        @NonNull
        @Override
        public MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View contactView = inflater.inflate(R.layout.meeting_list_item, parent, false);
            return new MeetingViewHolder(contactView);
        }

        @Override
        public int getItemCount() {
            return MeetingListDialog.this.meetings.size();
        }

        /**
         * Computes the display text for each meeting and writes it back onto the same objects. It
         * rebuilds items and avatars in one pass, so index i matches in both lists.
         */
        void setMeetings(List<MeetingInfo> source) {
            items.clear();
            avatars.clear();
            for (int i = 0; i < source.size(); i++){
                MeetingInfo meetingInfo = source.get(i);
                addAvatar(i, meetingInfo);

                meetingInfo.startTimeText = AppUtils.formatDateTime(meetingInfo.startTime);

                // duration is stored in seconds, "0" means open-ended
                String duration = "";
                // Any other value is parsed as a long, so a non-numeric durationType throws
                // NumberFormatException out of this method. 1800 gives 30 minutes; other values
                // use integer division by 3600, so 7200 gives 2 hours and 5400 gives 1 hours.
                if (meetingInfo.durationType.equalsIgnoreCase("0")){
                    duration = "Open";
                }else{
                    long seconds = Long.parseLong(meetingInfo.durationType);
                    if (seconds == 1800) {
                        duration = "30 minutes";
                    }else {
                        long hrs = seconds / 3600;
                        if (hrs == 30) {
                            duration = hrs + " hours";
                        } else {
                            duration = hrs + " hours";
                        }
                    }
                }
                meetingInfo.durationText = duration;
                meetingInfo.hostName = CallHelper.getDisplayName(meetingInfo.host);
                meetingInfo.participantsText = meetingInfo.getParticipantNames();

                items.add(meetingInfo);
            }
            // An empty source dismisses the dialog. If the create-meeting fragment reports
            // visible, it also asks the meetings fragment to show its empty state.
            if(items.size() == 0 ){
                dismiss();
                notifyDataSetChanged();
                if(CreateMeetingFragment.isFragmentVisible()) {
                    MeetingsFragment.getInstance().showEmptyState();
                }
            }else{
                notifyDataSetChanged();
            }
        }

        /**
         * Looks up the row views once and applies colors and rounded button backgrounds at
         * creation, so binding only sets content.
         */
        class MeetingViewHolder extends RecyclerView.ViewHolder {

            private final TextView meetingId;
            private final TextView titleText;
            private final ImageView hostAvatar;
            private final TextView hostName;
            private final TextView hostInitial;
            private final TextView participantsText;
            private final TextView notesText;
            private final TextView joinButton;
            private final ImageView moreButton;
            private final ImageView editButton;
            private final ImageView deleteButton;
            private final View verticalView;

            MeetingViewHolder(View itemView) {
                super(itemView);

                meetingId = itemView.findViewById(R.id.mliTvMeetingId);
                titleText = itemView.findViewById(R.id.mliTvMeetingTitle);
                hostAvatar = itemView.findViewById(R.id.mliIvMeetingHost);
                hostName = itemView.findViewById(R.id.mliTvMeetingHost);
                hostInitial = itemView.findViewById(R.id.mliTvHostChar);
                participantsText = itemView.findViewById(R.id.mliTvMeetingParticipants);
                notesText = itemView.findViewById(R.id.mliTvMeetingNotes);
                joinButton = itemView.findViewById(R.id.mliTvJoinMeeting);
                moreButton = itemView.findViewById(R.id.mliIvMore);
                editButton = itemView.findViewById(R.id.mliIvEditMeeting);
                deleteButton = itemView.findViewById(R.id.mliIvDeleteMeeting);

                int color = Color.parseColor("#FF00AEFF");
                joinButton.setBackground(ImageUtils.createRoundRectDrawable(color, 5));
                editButton.setBackground(ImageUtils.createRoundRectDrawable(color, 5));
                deleteButton.setBackground(ImageUtils.createRoundRectDrawable(color, 5));

                verticalView = itemView.findViewById(R.id.mliVerticalView);

                titleText.setTextColor(MainActivity.getDisplayNameColor());
                hostName.setTextColor(MainActivity.getLastMsgTextColor());
                meetingId.setTextColor(MainActivity.getLastMsgTextColor());
                participantsText.setTextColor(MainActivity.getLastMsgTextColor());
                notesText.setTextColor(MainActivity.getLastMsgTextColor());
                moreButton.setColorFilter(MainActivity.getLastMsgTextColor());
            }
        }
    }
    /**
     * Sorts by start time in descending order by swapping the arguments, so start times 100 and
     * 300 put 300 first. Equal times compare as 0.
     */
    public static class MeetingDateComparator implements Comparator<MeetingInfo> {
        @Override
        public int compare(MeetingInfo e1, MeetingInfo e2) {
            return Long.compare(e2.startTime, e1.startTime);
        }
    }
}
