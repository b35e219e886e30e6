/*
 * Shows a list of people for one contact and lets the user act on them through a popup menu.
 * onResume picks one of three loads from the contact set by setGroup: blast-group members from the
 * blast group store, group members with their roles, or the groups shared with a one-to-one
 * contact. Each load fills the shared participants list, and refreshAdapter pushes that list into
 * ParticipantAdapter. Tapping a row opens the context menu, whose actions depend on whether the
 * own user is the owner or a moderator. handleMenuAction sends the chosen action to the Moca SDK.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class GroupParticipantsFragment extends BaseFragment {

    /**
     * Holds the most recently attached instance, set in onAttach and returned by getInstance.
     */
    private static GroupParticipantsFragment sInstance = null;

    /**
     * The contact this screen is about, set by setGroup; it may be a blast group, a group or a
     * single contact.
     */
    private ChatHelper.Contact groupInfo;

    /**
     * Rows currently shown; each load method clears and refills it before refreshAdapter runs.
     */
    private final List<ChatHelper.Contact> participants = new ArrayList<>();
    /**
     * Numbers of members whose role is not participant; drives the role labels and which menu
     * actions are offered.
     */
    private final List<String> moderatorNumbers = new ArrayList<>();
    /**
     * Owner number taken from the stored group record; stays empty until loadGroupParticipants
     * runs.
     */
    private String adminNumber = "";
    /**
     * Holds member numbers for groups but display names for blast groups, where the list becomes
     * the header subtitle.
     */
    private final List<String> memberNumbers = new ArrayList<>();

    private ListView participantsList;
    private ParticipantAdapter adapter = null;
    private PopupMenu2 popupMenu = null;
    private TextView titleView;

    // Variable used for showing popup menu.
    private final List<PopupMenu2.MenuItem2> menuItems = new ArrayList<>();

    public GroupParticipantsFragment() {
        contentType = ChatHelper.ScreenType.GroupParticipants;
    }

    /**
     * Fills participants with every non-deleted group that has both the viewed contact and the own
     * user as members, then shows the list, or hides it when nothing matches.
     */
    private void refreshGroupsInCommon() {
        participants.clear();

        ArrayList<ChatHelper.GroupInfo> groups = AppController.getInstance().getGroupsCopy();
        for(int i = 0; i < groups.size(); i++)
        {
            ChatHelper.GroupInfo group = groups.get(i);
            if(group.isDeleted) continue;

            // Groups whose member list the SDK cannot return are skipped.
            List<MOCA_GROUP_CONTACT> groupContactList = Moca.instance().getContactsByGroupId(group.groupId);
            if(groupContactList == null) continue;

            boolean isAdmin = false;
            boolean isSelf = false;

            // isAdmin here only means the viewed contact was found among the members, and the
            // else-if means that same member is never counted as the own user. Once both are seen,
            // the group's contact entry is added and the scan of that group stops, so each group
            // is added at most once.
            for(MOCA_GROUP_CONTACT item : groupContactList){
                if(item.mobileNo.equals(groupInfo.mobileNo)) {
                    isAdmin = true;
                } else if(MainActivity.isOwnUser(item.mobileNo)) {
                    isSelf = true;
                }
                if(isAdmin && isSelf) {
                    ChatHelper.Contact contact = AppController.getInstance().findContact(AppController.toGroupKey(group.groupId));
                    // A group with no stored contact entry is skipped even when both people are
                    // members.
                    if(contact != null) {
                        participants.add(contact);
                    }
                    break;
                }
            }
        }


        if(participants.size() > 0)
        {
            // With two shared groups the title reads "Groups in common(2)"; refreshAdapter then
            // sets the same text again.
            titleView.setText(LanguageManager.formatString("", "Groups in common(%s)", (participants.size()) + ""));
            participantsList.setVisibility(View.VISIBLE);
            refreshAdapter();

        } else {
            participantsList.setVisibility(View.GONE);
        }
    }

    public static GroupParticipantsFragment getInstance()
    {
        return sInstance;
    }

    /**
     * Runs the chosen action for one participant and shows a localized error toast if the SDK
     * returns anything but OK. It always closes the menu, even when nothing was selected.
     */
    private void handleMenuAction(ChatHelper.Contact contact, int menuIndex, boolean selected, PopupMenu2.MenuItem2 menuItem)
    {
        MOCA_STATUS_CODE status = MOCA_STATUS_CODE.MOCA_STATUS_OK;

        if(selected)
        {
            switch(menuItem.key)
            {
                case "remove":
                    // Removal is only sent when the own user is the owner or a moderator;
                    // otherwise status stays OK and nothing happens.
                    if(MainActivity.isOwnUser(adminNumber) || moderatorNumbers.contains(MainActivity.accountInfo.getLoginId())){
                        status = Moca.instance().deleteContactFromGroup(groupInfo.groupId, contact.mobileNo);
                    }
                    break;

                case "view":
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
                    break;

                case "message":
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatView, contact);
                    break;
                case "make group admin":
                case "remove group admin":
                    // Both labels lead to the same toggle, which only the owner may use: a current
                    // moderator is demoted to participant, and anyone else is promoted to
                    // moderator.
                    if(MainActivity.isOwnUser(adminNumber)){
                        if(moderatorNumbers.contains(contact.mobileNo)){
                            status = Moca.instance().changeGroupRole(groupInfo.groupId, contact.mobileNo, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                        } else {
                            status = Moca.instance().changeGroupRole(groupInfo.groupId, contact.mobileNo, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                        }
                    }
                    break;
                case "group history":
                    // Requests the opposite of the current history flag and flips the local flag
                    // only after the SDK accepts, so a failure leaves it unchanged.
                    status = Moca.instance().groupHistory(groupInfo.groupId, contact.mobileNo, !contact.historyOn);
                    if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK){
                        contact.historyOn = !contact.historyOn;
                    }
                    break;
            }

            if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                String msg = LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                ToastHelper.showToastWithDuration(msg, -1);
            }
        }

        // Passing false only dismisses the current popup.
        showContextMenu(false, null);
    }


    /**
     * Row taps go through the adapter, so the own user's row opens no menu.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id)
    {
        adapter.openContact(position);
    }


    /**
     * First collects moderator numbers from the member roles, then adds each member except the own
     * user. It reuses the stored contact or creates one, so every row has a contact entry.
     */
    private void loadParticipants()
    {
        participants.clear();
        memberNumbers.clear();

        List<ChatHelper.Contact> contacts = CallHelper.getGroupContacts(this.groupInfo.groupId);
        moderatorNumbers.clear();
        // Any role other than participant counts as moderator here.
        if(contacts.size() != 0){
            for(ChatHelper.Contact item : contacts){
                if(item.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT){
                    moderatorNumbers.add(item.mobileNo);
                }
            }
        }

        for(int i = 0; i < contacts.size(); i++)
        {
            ChatHelper.Contact contact = contacts.get(i);
            // The own user is skipped for non-group entries; a self entry may be appended below
            // when the group has a mobile contact.
            if(!contact.isGroup && MainActivity.isOwnUser(contact.mobileNo)) continue;

            ChatHelper.Contact existing = AppController.getInstance().findContact(contact.mobileNo);
            if(existing == null) {
                // create a contact entry for the participant
                existing = AppController.getInstance().getOrCreateContact(contact.mobileNo, null, null);
            }

            // add to contact numbers
            memberNumbers.add(existing.mobileNo);
            // add to list
            participants.add(existing);
        }

        if(CallHelper.hasMobileContact(this.groupInfo.groupId))
        {
            ChatHelper.Contact contact = ChatHelper.Contact.self(false);
            participants.add(contact);
        }

        // Plain count such as "3"; onResume's later refreshAdapter call replaces it with the
        // "Participants (3)" form.
        titleView.setText("" + participants.size());
    }

    private void updateHeader(String title, String desc)
    {
        MainActivity.getInstance().showTitle(title, desc);
    }

    public static void setInstance(GroupParticipantsFragment instance) {
        sInstance = instance;
    }

    /**
     * Loads blast group members, or sends the user to the chats list if the blast group no longer
     * exists. The members' display names form the header subtitle through List.toString, e.g.
     * "[Alpha, Beta]".
     */
    private void loadChatParticipants(boolean clearOnly) {
        if(AppController.getInstance().findBlastGroup(this.groupInfo.groupId) == null)
        {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Chats);
            return;
        }

        this.groupInfo.displayName = this.groupInfo.displayName;

        participants.clear();
        memberNumbers.clear();

        List<ChatHelper.Contact> contacts = AppController.getInstance().getBlastGroupContacts(this.groupInfo.groupId);
        if(contacts != null)
        {
            for(ChatHelper.Contact chatThread : contacts)
            {
                participants.add(chatThread);
                memberNumbers.add(chatThread.displayName);
            }
        }


        updateHeader(this.groupInfo.displayName, memberNumbers.toString());

        // An empty member list hides the list view and leaves the adapter untouched.
        if(participants.size() > 0)
        {
            participantsList.setVisibility(View.VISIBLE);
            refreshAdapter();

        } else {
            participantsList.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a normal group, or sends the user to the contacts list when its record is gone. The
     * owner number is kept before the rows are built so that setItems can label the owner.
     */
    private void loadGroupParticipants() {
        ChatHelper.GroupInfo chatInfo = AppController.getInstance().findGroup(this.groupInfo.groupId);
        if(chatInfo == null) {
            MainActivity.getInstance().showScreen(ChatHelper.ScreenType.Contacts);
            return;
        }

        this.groupInfo.displayName = this.groupInfo.displayName = chatInfo.groupName;
        this.adminNumber = chatInfo.mobileNo;

        loadParticipants();

        String[] subTitles = AppController.getInstance().getContactDisplayParts(this.groupInfo);
        // Without display parts the header is left as it was; onResume still refreshes the adapter
        // afterwards.
        if(subTitles == null) return;

        updateHeader(subTitles[0], subTitles[1]);
        refreshAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_participants_fragment, container, false);

        RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.gpfRlRoot);
        titleView = (TextView) view.findViewById(R.id.gpfTvPartyTitle);
        participantsList = (ListView) view.findViewById(R.id.gpfLvGroupParticipants);

        rlRoot.setBackgroundColor(MainActivity.getThemeColorAccent());
        participantsList.setBackgroundColor(MainActivity.getThemeColorAccent());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a contact set through setGroup there is nothing to show, so the screen is
        // closed.
        if(groupInfo == null) {
            MainActivity.getInstance().onBackPressed();
            return;
        }

        String[] subTitles = AppController.getInstance().getContactDisplayParts(groupInfo);
        // A contact with no display parts stops here, before any load, so the previous rows stay.
        if(subTitles == null) return;

        updateHeader(subTitles[0], subTitles[1]);

        // Blast groups return early, skipping the search expansion and the final refresh;
        // loadChatParticipants refreshes the adapter itself when there are members.
        if(groupInfo.isBlastGroup()){
            // load chat info
            loadChatParticipants(true);
            return;
        }

        if(groupInfo.isGroup){
            loadGroupParticipants();
        } else {
            refreshGroupsInCommon();
        }

        // Screens opened from search keep the search view expanded.
        if(!TextUtils.isEmpty(groupInfo.openedFrom)){
            if(groupInfo.openedFrom.equals("search")){
                MainActivity.getInstance().expandSearchIfOpen();
            }
        }

        // Runs after every non-blast load, so the title and rows are refreshed even when a load
        // returned early.
        refreshAdapter();
    }

    /**
     * Any input that is not a contact is ignored, and the previous contact is kept.
     */
    public void setGroup(Object input) {
        if(input instanceof ChatHelper.Contact)
            groupInfo = (ChatHelper.Contact) input;
    }

    /**
     * Always dismisses the open popup first so only one menu exists at a time; with show true it
     * rebuilds the items for the given contact. Message and view are always offered, and every
     * other entry is left out when the group record is missing or deleted.
     */
    public void showContextMenu(boolean show, ChatHelper.Contact contact)
    {
        if(popupMenu != null){
            popupMenu.dismiss();
            popupMenu = null;
        }

        if(!show) return;

        menuItems.clear();
        menuItems.add(new PopupMenu2.MenuItem2("message", -1, "Message " + contact.displayName));
        menuItems.add(new PopupMenu2.MenuItem2("view", -1, "View " + contact.displayName));

        ChatHelper.GroupInfo chatInfo = AppController.getInstance().findGroup(groupInfo.groupId);
        if(chatInfo == null || chatInfo.isDeleted) {
        } else if(MainActivity.isOwnUser(adminNumber)) { //main user is admin
            if(moderatorNumbers.contains(contact.mobileNo)) {
                menuItems.add(new PopupMenu2.MenuItem2("remove group admin", -1, "Remove group admin"));
                menuItems.add(new PopupMenu2.MenuItem2("remove", -1, LanguageManager.formatString("", "Remove %s", contact.displayName)));
                if(!contact.historyOn) {
                    menuItems.add(new PopupMenu2.MenuItem2("group history", -1, "Group history on"));
                }
            } else {
                menuItems.add(new PopupMenu2.MenuItem2("make group admin", -1, "Make group admin"));
                menuItems.add(new PopupMenu2.MenuItem2("remove", -1, LanguageManager.formatString("", "Remove %s", contact.displayName)));
                if(!contact.historyOn) {
                    menuItems.add(new PopupMenu2.MenuItem2("group history", -1, "Group history on"));
                }
            }
        } else if(moderatorNumbers.contains(MainActivity.accountInfo.getLoginId()) && !adminNumber.equals(contact.mobileNo)) { //has moderator permission and can't remove admin
            menuItems.add(new PopupMenu2.MenuItem2("remove", -1, LanguageManager.formatString("", "Remove %s", contact.displayName)));
            if(!contact.historyOn) {
                menuItems.add(new PopupMenu2.MenuItem2("group history", -1, "Group history on"));
            }
        }

        popupMenu = new PopupMenu2(MainActivity.getInstance(), -1, null, null);
        // The lambda captures this contact, so the chosen action applies to the row that opened
        // the menu.
        popupMenu.setItems(menuItems, (menuIndex, selected, menuItem) -> {
            handleMenuAction(contact, menuIndex, selected, menuItem);
        });

        // 275 dp wide on normal or small screens, 320 dp otherwise, with 10 dp item padding.
        popupMenu.setWidth(ScreenUtils.dpToPx((ScreenUtils.isNormalOrSmall) ? 275 : 320));
        popupMenu.setItemPadding(ScreenUtils.dpToPx(10));
        popupMenu.setCancelableOnTouchOutside(true);
        popupMenu.show();
    }

    /**
     * Creates the adapter lazily, only once. Each call pushes the current participants and sets
     * the title to the count, e.g. "Participants (3)", or "Groups in common(3)" for a one-to-one
     * contact. Each call installs a new click listener in
     * place of the previous one.
     */
    public void refreshAdapter()
    {
        if(adapter == null) {
            adapter = new ParticipantAdapter(MainActivity.getInstance());
            participantsList.setAdapter(adapter);
        }

        adapter.setItems(participants, false);

        if(groupInfo != null && !groupInfo.isBlastGroup() && !groupInfo.isGroup) {
            titleView.setText(LanguageManager.formatString("", "Groups in common(%s)", (participants.size()) + ""));
        } else {
            titleView.setText(LanguageManager.formatString("", "Participants (%s)", (participants.size()) + ""));
        }

        participantsList.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, view, position, id);
        });
    }

    @Override
    public void onAttach(Context context) {
        // The static instance is set before the base attach runs.
        setInstance(this);
        super.onAttach(context);
    }

    /**
     * Adapter over the participant rows. setItems copies the list and builds a parallel list of
     * avatar requests by index, so getView takes the request at the same position.
     */
    private class ParticipantAdapter extends BaseAdapter {

        private final float iconSize;
        private final LayoutInflater inflater;
        private boolean showStatusLine = false;
        private final List<ChatHelper.Contact> items = new ArrayList<>();
        private final List<ImageLoader.ImageRequest> avatars = new ArrayList<>();

        private ParticipantAdapter(Context context)
        {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public ChatHelper.Contact getItem(int position) {
            return items.get(position);
        }

        /**
         * Rows of the own user open no menu.
         */
        public void openContact(int position) {
            ChatHelper.Contact contact = getItem(position);
            if(!MainActivity.isOwnUser(contact.mobileNo)){
                GroupParticipantsFragment.this.showContextMenu(true, contact);
            }
        }

        /**
         * Mutates the given contacts in place: it normalizes them and sets statusText and
         * roleLabel, so the same objects in participants carry these values. Null or empty input
         * clears the rows.
         */
        public void setItems(List<ChatHelper.Contact> input, boolean showStatusLine)
        {
            this.showStatusLine = showStatusLine;

            items.clear();
            avatars.clear();

            if(input == null || input.size() == 0) {
                notifyDataSetChanged();
                return;
            }

            for(int i = 0; i < input.size(); i++)
            {
                ChatHelper.Contact item = input.get(i);
                item.normalize();
                item.displayName = item.displayName;

                if(item.isGroup)
                {
                    // Group rows show the second display part as their status line.
                    String[] parts = AppController.getInstance().getContactDisplayParts(item);
                    if(parts != null) {
                        item.statusText = parts[1];
                    }
                } else {
                    if(MainActivity.isOwnUser(item.mobileNo)) {
                        item.statusText = MainActivity.accountInfo.statusMsg;
                    }
                    // The owner check comes first, so the owner is labeled [Admin] even if its
                    // number is also in moderatorNumbers. Other moderators get [Moderator], and
                    // everyone else an empty label.
                    if(item.mobileNo.equals(adminNumber)){
                        item.roleLabel = "[Admin]";
                    } else {
                        if(!moderatorNumbers.contains(item.mobileNo)){
                            item.roleLabel = "";
                        } else {
                            item.roleLabel = "[Moderator]";
                        }
                    }
                }
                items.add(item);

                // Cache key joins number and group id, e.g. mobileNo "555" and groupId "7" give
                // "555_7".
                String imgKey = item.mobileNo + "_" + item.groupId;
                ImageLoader.ImageRequest req = new ImageLoader.ImageRequest(imgKey, i, -1);
                req.setSizeFloat(iconSize, iconSize);
                if(item.isGroup)
                {
                    req.setPlaceholderId(R.drawable.group);
                    req.setSource(item.picturePath, null);
                } else {
                    if(MainActivity.isOwnUser(item.mobileNo))
                    {
                        // The own picture path is fetched from the SDK once when missing and
                        // stored in accountInfo for later rows.
                        if(TextUtils.isEmpty(MainActivity.accountInfo.picturePath))
                        {
                            MainActivity.accountInfo.picturePath = Moca.instance().getProfilePicture(true);
                        }
                        req.setSource(MainActivity.accountInfo.picturePath, "");

                    } else {
                        req.setSource(item.picturePath, item.version);
                    }
                    // Non-group rows get initials as the caption for the placeholder.
                    req.setCaption(ChatHelper.initials(item.displayName));
                }
                avatars.add(req);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParticipantViewHolder holder;

            if(convertView == null){
                convertView = this.inflater.inflate(R.layout.buddy_profile_group_contact_item, parent, false);
                holder = new ParticipantViewHolder();
                holder.presenceView = convertView.findViewById(R.id.bpgciVBuddyPresence);
                holder.blockedIcon = (ImageView) convertView.findViewById(R.id.bpgciIvBlocked);
                holder.photo = (ImageView) convertView.findViewById(R.id.bpgciIvPhoto);
                holder.initialChar = (TextView) convertView.findViewById(R.id.bpgciTvChar);
                holder.displayName = (TextView) convertView.findViewById(R.id.bpgciTvDisplayName);
                holder.mobileNumber = (TextView) convertView.findViewById(R.id.bpgciTvMobileNumber);
                holder.status = (TextView) convertView.findViewById(R.id.bpgciTvStatus);
                holder.groupRole = (TextView) convertView.findViewById(R.id.bpgciTvGroupRole);
                holder.buddyLoginName = (TextView) convertView.findViewById(R.id.bpgciTvBuddyLoginName);

                holder.photo.setClipToOutline(true);
                holder.initialChar.setClipToOutline(true);

                holder.displayName.setTextColor(MainActivity.getDisplayNameColor());
                holder.status.setTextColor(MainActivity.getLastMsgTextColor());
                holder.groupRole.setTextColor(MainActivity.getLastMsgTextColor());

                convertView.setTag(holder);
            } else {
                holder = (ParticipantViewHolder) convertView.getTag();
            }

            ChatHelper.Contact item = getItem(position);

            holder.displayName.setText(item.displayName);
            holder.mobileNumber.setVisibility(View.GONE);

            int blockedVisibility = (item.isBlocked) ? View.VISIBLE : View.GONE;
            holder.blockedIcon.setVisibility(blockedVisibility);

            // An empty status hides the line, so a recycled row does not keep an older status.
            if(TextUtils.isEmpty(item.statusText))
                holder.status.setVisibility(View.GONE);
            else {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(item.statusText);
            }

            // refreshAdapter always passes false, so rows show the role label; with true the role
            // line is hidden.
            if(showStatusLine) {
                holder.groupRole.setVisibility(View.GONE);
                holder.status.setText(item.statusText);
            } else {
                holder.groupRole.setVisibility(View.VISIBLE);
                holder.groupRole.setText(item.roleLabel);
            }

            holder.buddyLoginName.setVisibility(View.GONE);

            // Listeners are set again on every bind so a recycled row acts on its current item.
            // Tapping the photo or the initials opens a chat, except on the own user's row.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!MainActivity.isOwnUser(item.mobileNo))
                        MainActivity.getInstance().startChatSession(MainActivity.getInstance(), item, item.groupId);
                }
            });
            holder.initialChar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!MainActivity.isOwnUser(item.mobileNo))
                        MainActivity.getInstance().startChatSession(MainActivity.getInstance(), item, item.groupId);
                }
            });

            AppUtils.setPresenceDot(true, item.isOnline(), holder.presenceView, item.presence);

            final int drawableResId = item.iconResId;
            // A fixed icon resource, when set, is shown instead of the loaded avatar; -1 selects
            // the avatar request at the same position.
            if(drawableResId != -1)
            {
                holder.photo.setImageResource(drawableResId);
            } else {
                ImageLoader.ImageRequest req = avatars.get(position);
                MainActivity.helper.display(holder.photo, holder.initialChar, req);
            }

            return convertView;
        }

        private class ParticipantViewHolder {
            private View presenceView;
            private ImageView blockedIcon;
            private ImageView photo;
            private TextView initialChar;
            private TextView displayName;
            private TextView mobileNumber;
            private TextView status;
            private TextView groupRole;
            private TextView buddyLoginName;
        }
    }
}
