/*
 * Adapter behind the contact picker list, showing contacts, groups and header rows with a
 * selection mark on each chosen row. setItems rebuilds the rows and a matching list of photo
 * requests in the same order, so getView can find a row's image by its position. toggleSelection,
 * deselectItem, clearSelection and selectAll change the selection and then call the picker
 * fragment so its send button, title and selected list stay current. Keys are "g" plus the group
 * id for groups and "c" plus the mobile number for contacts, and the same keys are used for
 * selection and for disabled rows.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ContactsPickerAdapter extends BaseAdapter {

    /**
     * Selection keys, kept in the same order as selectedItems; every place that adds or removes a
     * key also adds or removes the matching contact.
     */
    private final List<String> selectedKeys = new ArrayList();
    private final List<ChatHelper.Contact> selectedItems = new ArrayList();

    /**
     * Rows now shown, including header rows, which have a non-empty headerText and cannot be
     * selected.
     */
    private final List<ChatHelper.Contact> items = new ArrayList();
    private final LayoutInflater inflater;
    /**
     * Photo size in pixels, read once from a dimension resource and used for both width and height
     * of each photo request.
     */
    private final float iconSize;

    /**
     * Set by setItems and read by getView, toggleSelection and selectAll to choose mode-specific
     * rules.
     */
    private ContactsPickerFragment.PickerType pickerMode;

    /**
     * One photo request per row, appended together with items, so index n here belongs to
     * items.get(n).
     */
    private final List<ImageLoader.ImageRequest> rowIcons = new ArrayList();

    /**
     * Keys of contacts whose rows are disabled; isEnabled and getView check it for contacts only,
     * never for groups.
     */
    private List<String> disabledKeys = new ArrayList();

    private ListView listView;

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById calls.
     */
    private class ViewHolder {
        private RelativeLayout rootLayout;
        private RelativeLayout photoLayout;
        private ImageView photo;
        private ImageView blockedIcon;
        private View presenceView;
        private TextView displayName;
        private TextView initialChar;
        private ImageView selectionIcon;
        private TextView mobileNumber;
        private ImageView fedIndicator;
    }

    public ContactsPickerAdapter(Context c) {
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.iconSize = c.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Tapping a row photo goes through here, and the chat opens just as for a tap on the initial
     * letter.
     */
    private void openProfile(ChatHelper.Contact contact, View sender) {
        openChat(contact);
    }

    private void addRow(int index, ChatHelper.Contact contact) {
        // The request key joins mobile number and group id, so a contact and a group never share a
        // cached photo.
        ImageLoader.ImageRequest imageRequest = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.groupId, index, -1);
        imageRequest.setSizeFloat(this.iconSize, this.iconSize);
        // Groups use the group placeholder and only the stored picture path; contacts also get the
        // photo URI and their initials as the caption when there is no picture.
        if (contact.isGroup) {
            imageRequest.setPlaceholderId(R.drawable.group);
            imageRequest.setSource(contact.picturePath, null);
        } else {
            imageRequest.setSource(contact.picturePath, contact.photoUri);
            imageRequest.setCaption(ChatHelper.initials(contact.displayName));
        }
        rowIcons.add(imageRequest);
    }

    private void openChat(ChatHelper.Contact contact) {
        if (contact == null) {
            return;
        }
        // The contact's group id is passed as well, which is how a group row opens the group chat.
        MainActivity.getInstance().startChatSession(MainActivity.getInstance(), contact, contact.groupId);
    }

    @Override
    public ChatHelper.Contact getItem(int i) {
        return this.items.get(i);
    }

    public List<ChatHelper.Contact> getSelectedItems() {
        return this.selectedItems;
    }

    public List<String> getSelectedKeys() {
        return this.selectedKeys;
    }

    /**
     * Gives the on-screen view for a position if it is visible, or else builds a new view for it.
     * Example: first visible 10 and 6 children make the range 10 to 15, so position 12 maps to
     * child 2. Any exception, such as a call before setItems has stored listView, gives null.
     */
    public View getChildViewAt(int pos) {
        try {
            int first = listView.getFirstVisiblePosition();
            int last = first + listView.getChildCount() - 1;
            if (pos >= first && pos <= last) {
                return listView.getChildAt(pos - first);
            } else {
                // A null convertView makes getView inflate a fresh view that is not attached to
                // the list.
                return listView.getAdapter().getView(pos, null, listView);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever setItems rebuilds the rows.
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {

            view = this.inflater.inflate(R.layout.contacts_picker_item, viewGroup, false);
            holder = new ViewHolder();
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.cpiRlRoot);
            holder.photoLayout = (RelativeLayout) view.findViewById(R.id.cpiRlPhoto);
            holder.photo = (ImageView) view.findViewById(R.id.cpiIvPhoto);
            holder.presenceView = view.findViewById(R.id.cpiVBuddyPresence);
            holder.blockedIcon = (ImageView) view.findViewById(R.id.cpiIvBlocked);
            holder.displayName = (TextView) view.findViewById(R.id.cpiTvDisplayName);
            holder.initialChar = (TextView) view.findViewById(R.id.cpiTvChar);
            holder.mobileNumber = (TextView) view.findViewById(R.id.cpiTvMobileNumber);
            holder.selectionIcon = (ImageView) view.findViewById(R.id.cpiIvSelection);
            holder.fedIndicator = (ImageView) view.findViewById(R.id.cpiIvFedIndicator);

            holder.photo.setClipToOutline(true);
            holder.initialChar.setClipToOutline(true);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ChatHelper.Contact contact = getItem(position);

        // Header rows get 7dp padding on all sides and contact rows 0, which also resets the
        // padding when a recycled header view shows a contact.
        int p = ScreenUtils.dpToPx(TextUtils.isEmpty(contact.headerText) ? 0 : 7);
        holder.displayName.setPadding(p, p, p, p);

        // Header rows show only their bold text on the primary theme colour; photo, number,
        // selection mark and external indicator are hidden.
        if (!TextUtils.isEmpty(contact.headerText)) {
            holder.displayName.setText(contact.headerText);
            holder.displayName.setTypeface(null, Typeface.BOLD);
            if (ThemeManager.isDark()) {
                holder.rootLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());
                holder.displayName.setTextColor(MainActivity.getLastMsgTextColor());
            } else {
                holder.rootLayout.setBackgroundColor(MainActivity.getThemeColorPrimary());
                holder.displayName.setTextColor(MainActivity.getDisplayNameColor());
            }
            holder.photoLayout.setVisibility(View.GONE);
            holder.mobileNumber.setVisibility(View.GONE);
            holder.selectionIcon.setVisibility(View.GONE);
            holder.fedIndicator.setVisibility(View.GONE);

        } else {

            holder.displayName.setText(contact.displayName);
            holder.displayName.setTypeface(null, Typeface.NORMAL);
            holder.rootLayout.setBackgroundColor(AppUtils.getThemeColor(R.color.white));
            holder.displayName.setTextColor(MainActivity.getDisplayNameColor());
            AppUtils.setPresenceDot(!contact.isGroup, contact.isOnline(), holder.presenceView, contact.presence);
            holder.mobileNumber.setText(Html.fromHtml(contact.statusText));
            holder.mobileNumber.setVisibility(contact.isGroup ? View.GONE : View.VISIBLE);
            holder.photoLayout.setVisibility(View.VISIBLE);

            // A row with a fixed icon resource uses it; otherwise the photo loads through the
            // request built for this same position in setItems.
            if (contact.iconResId != -1) {
                holder.photo.setImageResource(contact.iconResId);
            } else {
                MainActivity.helper.display(holder.photo, holder.initialChar, this.rowIcons.get(position));
            }
            holder.fedIndicator.setVisibility(contact.isExternal ? View.VISIBLE : View.GONE);
            holder.blockedIcon.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

            // disabled contacts never show the selection mark
            if ((!contact.isGroup && disabledKeys.contains("c" + contact.mobileNo))
                    || !((contact.isGroup && getSelectedKeys().contains("g" + contact.groupId))
                    || !contact.isGroup && getSelectedKeys().contains("c" + contact.mobileNo))) {
                // Shown only for a contact or group whose key is in the selection and, for
                // contacts, not disabled; for example, contact 555 needs "c555" selected and
                // absent from disabledKeys.
                holder.selectionIcon.setVisibility(View.INVISIBLE);

            } else {
                holder.selectionIcon.setVisibility(View.VISIBLE);
            }

            holder.rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());

            float alphaValue = 1.0f;

            // Blocked contacts are dimmed to 30% in every mode except ShareContact, the same rule
            // that makes toggleSelection show the unblock dialog instead of selecting.
            boolean los = (pickerMode != ContactsPickerFragment.PickerType.ShareContact) && contact.isBlocked;
            if (los) {
                alphaValue = 0.3f;

            }
            holder.rootLayout.setAlpha(alphaValue);

            // Listeners are set again on each bind so a recycled row acts on the contact it now
            // shows.
            holder.photo.setOnClickListener(clickedView -> openProfile(contact, clickedView));
            holder.initialChar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChat(contact);
                }
            });
        }

        return view;
    }

    /**
     * Handles a tap on a row. Blocked contacts outside ShareContact mode and header rows return
     * before anything changes, and every other path ends by updating the fragment and redrawing,
     * except single selection in FabAction mode.
     */
    public void toggleSelection(int pos) {

        ChatHelper.Contact contact = getItem(pos);

        if ((this.pickerMode != ContactsPickerFragment.PickerType.ShareContact) && contact.isBlocked) {
            String msg = LanguageManager.formatString("", "Unblock %s to do any action", contact.displayName);
            String positiveUnblock = LanguageManager.getLocalized("V146", "UNBLOCK");
            String cancel = LanguageManager.getLocalized("D22", "CANCEL");

            CallHelper.showUnblockDialog(MainActivity.getInstance(), LanguageManager.getLocalized("", "Blocked"), msg, positiveUnblock, cancel, contact.mobileNo);
            return;
        }

        if (!TextUtils.isEmpty(contact.headerText)) {
            return;
        }

        String key = contact.isGroup ? "g" + contact.groupId : "c" + contact.mobileNo;

        // Single selection replaces the current pick: with "c1" selected, tapping "c2" leaves only
        // "c2". Tapping the selected row again re-adds it instead of clearing it.
        if (ContactsPickerFragment.maxSelection == 1) {
            if (this.selectedKeys.size() == 1) {
                this.selectedKeys.clear();
                this.selectedItems.clear();
            }
            this.selectedKeys.add(key);
            this.selectedItems.add(contact);
            if (this.pickerMode == ContactsPickerFragment.PickerType.FabAction) {
                // FabAction starts the chat or call at once and returns, so the send button and
                // list are not refreshed here.
                ContactsPickerFragment.getInstance().startChatOrCall();
                return;
            }
            ContactsPickerFragment.getInstance().updateSendButton(this.selectedKeys);
            notifyDataSetChanged();
            return;
        }

        // In multi-select a second tap on a selected row removes it and tells the fragment.
        if (this.selectedKeys.contains(key)) {
            this.selectedKeys.remove(key);
            this.selectedItems.remove(contact);
            ContactsPickerFragment.getInstance().updateSelectedItem(false, contact);
        }
        else {
            if (this.pickerMode == ContactsPickerFragment.PickerType.CreateMeeting
                    || this.pickerMode == ContactsPickerFragment.PickerType.GroupCall
                    || this.pickerMode == ContactsPickerFragment.PickerType.GroupAudioCall
                    || this.pickerMode == ContactsPickerFragment.PickerType.GroupVideoCall) {
                // Call and meeting modes stop at 8 entries; a ninth tap only shows a toast.
                if (this.selectedKeys.size() < 8) {
                    this.selectedKeys.add(key);
                    this.selectedItems.add(contact);
                } else {
                    String warning = LanguageManager.getLocalized("", "Maximum parties is 8");
                    ToastHelper.showToastWithDuration(warning, -1);
                }
            } else {
                // A maxSelection of -1 means no limit. Otherwise the toast comes when the limit is
                // reached, for example on the third pick with a limit of 3, and again on each
                // later attempt, which is refused.
                if (ContactsPickerFragment.maxSelection == -1) {
                    this.selectedKeys.add(key);
                    this.selectedItems.add(contact);
                } else if (this.selectedKeys.size() < ContactsPickerFragment.maxSelection) {
                    this.selectedKeys.add(key);
                    this.selectedItems.add(contact);
                    if (ContactsPickerFragment.maxSelection > 1 && this.selectedKeys.size() == ContactsPickerFragment.maxSelection) {
                        String maxPartiesReached = LanguageManager.getLocalized("W96", "Maximum parties reached.");
                        ToastHelper.showToastWithDuration(maxPartiesReached, -1);
                    }
                } else {
                    String maxPartiesReached = LanguageManager.getLocalized("W96", "Maximum parties reached.");
                    ToastHelper.showToastWithDuration(maxPartiesReached, -1);
                }
                ContactsPickerFragment.getInstance().updateSelectedItem(true, contact);
            }
        }

        // Only the listed modes refresh the title; any other mode falls through without a title
        // change.
        switch (this.pickerMode) {
            case ChatForward:
            case GalleryForward:
            case ShareContact:
            case AddContactToGroup:
            case GroupAudioCall:
            case GroupVideoCall:
            case GroupCall:
            case CreateMeeting:
            case CallForwardExclusion:
            case SendRecordedUrl:
            case BlastMessage:
                ContactsPickerFragment.getInstance().updateTitle();

        }

        ContactsPickerFragment.getInstance().updateSendButton(this.selectedKeys);
        notifyDataSetChanged();
    }

    /**
     * Empties both selection lists and refreshes the fragment; passing false skips the list redraw
     * when the caller redraws anyway.
     */
    public void clearSelection(boolean updateAdapter) {
        this.selectedItems.clear();
        this.selectedKeys.clear();
        ContactsPickerFragment.getInstance().updateSelectedList(this.selectedItems);
        ContactsPickerFragment.getInstance().updateSendButton(this.selectedKeys);
        ContactsPickerFragment.getInstance().updateTitle();
        if (updateAdapter) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isEnabled(int i) {
        ChatHelper.Contact contact = getItem(i);
        // Groups are always enabled; a contact is disabled when its "c" key is in disabledKeys.
        return contact.isGroup || !this.disabledKeys.contains("c" + contact.mobileNo);
    }

    /**
     * Builds the same key as toggleSelection, and refreshes the fragment even if the contact was
     * not selected.
     */
    public void deselectItem(ChatHelper.Contact contact) {
        String key = contact.isGroup ? "g" + contact.groupId : "c" + contact.mobileNo;
        if (this.selectedKeys.contains(key)) {
            this.selectedKeys.remove(key);
            this.selectedItems.remove(contact);
        }
        ContactsPickerFragment.getInstance().updateSelectedItem(false, contact);
        ContactsPickerFragment.getInstance().updateSendButton(this.selectedKeys);
        ContactsPickerFragment.getInstance().updateTitle();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows and returns how many rows are shown. selectedKeys and selectedItems are
     * always rebuilt together from disabledItems.
     */
    int setItems(List<ChatHelper.Contact> disabledItems,
                 List<ChatHelper.Contact> newItems, boolean keepSelection,
                 ContactsPickerFragment.PickerType mode, boolean isSearch, String query, ListView listView) {

        pickerMode = mode;

        // In this mode groups are left out and only contacts get rows.
        boolean isMyStatusView = mode == ContactsPickerFragment.PickerType.MyStatusPrivacyContact; // exclude groups from contact list

        // Callers may pass selectedItems itself, so it is copied before being cleared.
        List<ChatHelper.Contact> picks = disabledItems == null ? null : new ArrayList<>(disabledItems);
        this.items.clear();
        this.rowIcons.clear();
        this.selectedKeys.clear();
        this.selectedItems.clear();

        // Kept for getChildViewAt and updatePresence, which find row views through it.
        this.listView = listView;

        // When newItems is null or empty both selection lists stay empty, even if selected items
        // were passed in.
        if (newItems != null && newItems.size() != 0) {

            if (picks != null && picks.size() != 0) {
                for (ChatHelper.Contact item : picks) {
                    this.selectedKeys.add(item.isGroup ? "g" + item.groupId : "c" + item.mobileNo);
                    this.selectedItems.add(item);
                }
            }

            String status;
            // Search keeps only non-header items that match the query, so headers vanish from
            // results; outside search, header rows are kept as they are.
            if (isSearch) {
                for (int i = 0; i < newItems.size(); i++) {
                    ChatHelper.Contact item = newItems.get(i);
                    // The user's own entry is never listed.
                    if (!MainActivity.isOwnUser(item.mobileNo) && TextUtils.isEmpty(item.headerText) && item.matches(query, true)) {
                        item.normalize();
                        if (item.isGroup) {
                            ChatHelper.GroupInfo gi = AppController.getInstance().findGroup(item.groupId);
                            if (gi != null) {
                                // A group's status line is its group summary, and it is left
                                // unchanged if the group is not found.
                                item.statusText = gi.summary;
                            }
                        } else {
                            // Blocked contacts get an italic hint in HTML, which getView renders
                            // with Html.fromHtml; hidden contacts get an empty status instead,
                            // even when blocked.
                            if (item.isBlocked) {
                                status = "<i>" + LanguageManager.getLocalized("", "Blocked, Tap to unblock") + "</i>";
                            } else {
                                status = item.statusMsg;
                            }
                            item.statusText = status;
                            if (item.isHidden) {
                                item.statusText = "";
                            }
                        }
                        if ( (isMyStatusView && !item.isGroup) || !isMyStatusView) {
                            // addRow and items.add run together so that rowIcons and items keep
                            // the same positions.
                            addRow(i, item);
                            this.items.add(item);
                        }
                    }
                }

            } else {
                for (int i = 0; i < newItems.size(); i++) {
                    ChatHelper.Contact item = newItems.get(i);
                    if (!MainActivity.isOwnUser(item.mobileNo)) {
                        if (TextUtils.isEmpty(item.headerText)) {
                            item.normalize();
                            if (item.isGroup) {
                                ChatHelper.GroupInfo gi = AppController.getInstance().findGroup(item.groupId);
                                if (gi != null) {
                                    item.statusText = gi.summary;
                                }
                            } else {
                                if (item.isBlocked) {
                                    status = "<i>" + LanguageManager.getLocalized("", "Blocked, Tap to unblock") + "</i>";
                                } else {
                                    status = item.statusMsg;
                                }
                                item.statusText = status;
                                if (item.isHidden) {
                                    item.statusText = "";
                                }
                            }
                        }
                        if ( (isMyStatusView && !item.isGroup) || !isMyStatusView) {
                            addRow(i, item);
                            this.items.add(item);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
        // The number of rows built, headers included, which the caller can use to decide what to
        // show when nothing is listed.
        return this.items.size();
    }

    /**
     * Works only in BlastMessage mode and replaces any current selection with every non-header
     * row.
     */
    public void selectAll(boolean all) {
        if (this.pickerMode != ContactsPickerFragment.PickerType.BlastMessage) {
            return;
        }
        this.selectedKeys.clear();
        this.selectedItems.clear();
        for (int i = 0; i < this.items.size(); i++) {
            ChatHelper.Contact item = this.items.get(i);
            if (TextUtils.isEmpty(item.headerText)) {
                String key = item.isGroup ? "g" + item.groupId : "c" + item.mobileNo;
                this.selectedKeys.add(key);
                this.selectedItems.add(item);
            }
        }
        ContactsPickerFragment.getInstance().updateSelectedList(this.selectedItems);
        ContactsPickerFragment.getInstance().updateSendButton(this.selectedKeys);
        ContactsPickerFragment.getInstance().updateTitle();
        notifyDataSetChanged();
    }

    /**
     * Only the "presence" mode is handled. The scan checks every row with a matching mobile
     * number, but a null view for one of them ends the whole scan.
     */
    public void updatePresence(String mode, String participant) {

        for (int i = 0; i < this.items.size(); i++) {
            ChatHelper.Contact item = this.items.get(i);
            if (item.mobileNo.equals(participant)) {
                View childView = getChildViewAt(i);
                if (childView == null) {
                    return;
                }
                switch (mode) {
                    case "presence":
                        AppUtils.setPresenceDot(!item.isGroup, item.isOnline(), childView.findViewById(R.id.cpiVBuddyPresence), item.presence);
                        break;
                }
            }
        }
    }
}
