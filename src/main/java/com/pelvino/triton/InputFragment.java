/*
 * Drives one shared input screen that runs a profile or group action: naming or renaming a group
 * or blast group, setting a custom message or display name, managing group members and moderator
 * roles, unblocking contacts, deleting a group, and changing or recovering a password. Callers
 * first call open or openWithContacts to put the action, key, starting text and length limit in
 * static fields, and can then pass a group, a default name or a blast group through
 * applyArguments. onResume reads that static state, applies the length limit and calls applyMode,
 * which shows the fitting input views and, for contact modes, fills the list through loadGroup and
 * refreshContacts. OK, the keyboard's Done or Enter key, and the menu tick all lead to submit,
 * which checks the input, calls the Moca SDK or AppController, and returns an error text or null.
 * A static instance reference lets other code ask whether the screen is showing and refresh it
 * when a group's members change.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.CharacterInputFilter;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InputFragment extends BaseFragment implements View.OnClickListener
{
    private LinearLayout progressBar;
    /**
     * The action this screen performs, kept static so open can set it before the fragment exists;
     * the edit menu item and handleBackPress switch it between ManageContacts and
     * ChangeContactRole.
     */
    private static ChatHelper.ProfileAction mode = ChatHelper.ProfileAction.None;
    /**
     * Passed to showTitle as the title key; onResume leaves the screen at once when it is empty or
     * mode is None.
     */
    private static String groupKey = "";
    private static String initialText = "";
    /**
     * The text submit accepts for the text-entry modes; CustomMsg and DisplayName send this value
     * rather than re-reading the field.
     */
    private static String pendingValue = "";
    /**
     * Character limit for inputText; any value of zero or below adds no length filter and no
     * remaining-count watcher in onResume.
     */
    private static int maxLength = -1;
    /**
     * The group being viewed or edited; open clears it, so applyArguments must run after open for
     * the group modes to find it.
     */
    private static ChatHelper.GroupInfo group = null;

    /**
     * Blast group given through applyArguments; RenameBlastGroup keeps its id and members and
     * replaces only the name.
     */
    private static ChatHelper.TimedList pendingGroupRequest = null;
    /**
     * Set in onAttach so static helpers such as refreshIfShowingGroup and isShowing can reach the
     * live fragment.
     */
    private static InputFragment instance = null;
    /**
     * Targets chosen before opening the screen; CreateBlastGroup builds the new blast group from
     * them.
     */
    private static List<ChatHelper.Contact> preselectedContacts;

    private RelativeLayout singleInputHolder;
    private RelativeLayout changePasswordHolder;
    private RelativeLayout forgotPasswordHolder;
    private EditText inputText;
    private EditText userNameInput;
    private EditText emailInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView inputLimitText;
    private ImageButton smileyButton;
    private Button okButton;
    private ListView contactList;
    private LinearLayout inviteFriendsHolder;
    private LinearLayout footer;
    /**
     * True only for the group owner in ManageContacts mode; it allows member selection, keeps the
     * footer visible and offers the Change role menu item.
     */
    private boolean canManageContacts = false;
    /**
     * True while the member list is showing moderator selection; the edit item and back press both
     * clear it and return to ManageContacts.
     */
    private boolean changingRole = false;
    private String myUserId = null;
    private String adminId = null;
    /**
     * Set once a new group name has gone on to the contact picker; from then on handleBackPress
     * consumes back presses and OK does not close the screen.
     */
    private boolean groupChanged = false;
    private ContactAdapter contactAdapter = null;
    /**
     * Current members, or blocked contacts; these start out checked in the list and submit
     * compares them with the final selection.
     */
    private List<ChatHelper.Contact> contacts = null;
    /**
     * Mobile numbers of members whose role is not participant, used to add the Moderator label to
     * rows.
     */
    private final List<String> moderatorIds = new ArrayList<>();
    private String defaultGroupName;
    /**
     * Kept so onResume can remove the previous watcher before adding a new one, so repeated
     * resumes do not stack counters.
     */
    private TextWatcher limitWatcher = null;

    public InputFragment()
    {
        contentType = ChatHelper.ScreenType.Input;
    }

    /**
     * List adapter showing contacts with an avatar, a name, a detail line and a checkbox, and
     * tracking checked contacts by mobile number.
     */
    private class ContactAdapter extends BaseAdapter
    {
        /**
         * Checked mobile numbers; selectedIds() returns this same list, so submit edits the
         * adapter's selection while it works through it.
         */
        private final List<String> selectedIds = new ArrayList<>();

        private class ViewHolder
        {
            private ImageView photo;
            private TextView displayName;
            private TextView mobileNumber;
            private TextView initial;
            private CheckBox checkBox;
        }

        private final LayoutInflater inflater;
        private final List<ChatHelper.Contact> items = new ArrayList<>();
        /**
         * One image request per row, at the same index as items, so getView can look up the avatar
         * request by position.
         */
        private final List<ImageLoader.ImageRequest> rows = new ArrayList<>();
        private boolean selectable = false;
        private boolean showRoleLabels = true;
        /**
         * Avatar size in pixels, read once from the dimension resource and applied to every image
         * request.
         */
        private final float iconSize;

        /**
         * Flips a contact's checked state by its mobile number; checkbox clicks call it directly,
         * so the box's own state and this list change together.
         */
        private void toggleSelection(ChatHelper.Contact contact, View v)
        {
            if(selectedIds.contains(contact.mobileNo))
            {
                selectedIds.remove(contact.mobileNo);
            }
            else
            {
                selectedIds.add(contact.mobileNo);
            }
        }

        @Override
        public ChatHelper.Contact getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Rows have no stable ids, so every position reports 0.
            return 0;
        }

        List<String> selectedIds()
        {
            return selectedIds;
        }

        /**
         * Row taps do not change selection; they only redraw the list, which resets each checkbox
         * to what selectedIds holds.
         */
        void onRowClicked(int position)
        {
            notifyDataSetChanged();
        }

        void setSelectable(boolean selectable)
        {
            this.selectable = selectable;
        }

        /**
         * Replaces all rows: contacts become the shown items and selectedContacts become the
         * checked set, matched by mobile number. Empty or null contacts leave the list empty and
         * also drop any selection. Each row's name and detail are built here so getView only
         * copies them.
         */
        void setContacts(List<ChatHelper.Contact> selectedContacts, List<ChatHelper.Contact> contacts)
        {
            items.clear();
            rows.clear();
            selectedIds.clear();

            if (contacts != null && contacts.size() != 0)
            {
                // Selection is filled only when there are items to show, so a selection given with
                // an empty list is dropped.
                if (selectedContacts != null && selectedContacts.size() != 0)
                {
                    for (ChatHelper.Contact contact : selectedContacts)
                    {
                        selectedIds.add(contact.mobileNo);
                    }
                }

                for (int i = 0; i < contacts.size(); i++)
                {
                    ChatHelper.Contact contact = contacts.get(i);
                    items.add(contact);

                    // The shown name and detail are written onto the shared contact object itself,
                    // so any other view of the same object sees the labels.
                    contact.shownName = contact.displayName;
                    contact.shownDetail = contact.mobileNo;
                    if (showRoleLabels)
                    {
                        // The user's own row shows the account's display name, and its detail
                        // becomes the mobile number plus " [You]". The admin check below is
                        // separate, so an owner's own row ends in " [You] [Admin]".
                        if (contact.mobileNo.equals(myUserId))
                        {
                            contact.shownName = MainActivity.accountInfo.displayName;
                            contact.shownDetail += " [You]";
                        }

                        // Admin takes precedence: a mobile number that is both admin and in
                        // moderatorIds gets only the Admin label.
                        if (contact.mobileNo.equals(adminId))
                        {
                            contact.shownDetail += " [Admin]";
                        }
                        else if (moderatorIds.contains(contact.mobileNo))
                        {
                            contact.shownDetail += " [Moderator]";
                        }
                    }
                    else
                    {
                        // With labels off, as for blocked contacts, only the own-name swap remains
                        // and the detail stays the plain mobile number.
                        if (contact.mobileNo.equals(myUserId))
                        {
                            contact.shownName = MainActivity.accountInfo.displayName;
                        }
                    }

                    // The image key joins mobile number and group id, so the same person in two
                    // groups gets two keys; the row index is passed with it.
                    ImageLoader.ImageRequest row = new ImageLoader.ImageRequest(contact.mobileNo + "_" + contact.groupId, i, -1);
                    row.setSizeFloat(iconSize, iconSize);

                    // A contact with a fixed icon resource uses it as the placeholder; otherwise
                    // the picture path or photo URI is loaded, with the shown name's initials as
                    // the caption.
                    if (contact.iconResId != -1)
                    {
                        row.setPlaceholderId(contact.iconResId);
                    }
                    else
                    {
                        row.setSource(contact.picturePath, contact.photoUri);
                        row.setCaption(ChatHelper.initials(contact.shownName));
                    }

                    rows.add(row);
                }
            }

            notifyDataSetChanged();
        }

        private ContactAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ContactAdapter.ViewHolder holder;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.contact_item_selection_row, parent, false);
                holder = new ContactAdapter.ViewHolder();
                holder.photo = convertView.findViewById(R.id.cisrIvPhoto);
                holder.initial = convertView.findViewById(R.id.cisrTvChar);
                holder.displayName = convertView.findViewById(R.id.cisrTvDisplayName);
                holder.mobileNumber = convertView.findViewById(R.id.cisrTvMobileNumber);
                holder.checkBox = convertView.findViewById(R.id.cisrCbSelected);

                // Clipping to the outline lets the photo and the initial-letter view take the
                // shape of their background.
                holder.photo.setClipToOutline(true);
                holder.initial.setClipToOutline(true);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ContactAdapter.ViewHolder) convertView.getTag();
            }

            final ChatHelper.Contact contact = getItem(position);

            holder.displayName.setText(contact.shownName);
            holder.mobileNumber.setText(contact.shownDetail);

            // Fixed-icon rows set the image straight away; other rows go to the shared helper with
            // the row's prepared request.
            if (contact.iconResId != -1)
            {
                holder.photo.setImageResource(contact.iconResId);
            }
            else
            {
                MainActivity.helper.display(holder.photo, holder.initial, rows.get(position));
            }

            // The checkbox is reset from selectedIds on every bind, because recycled rows keep the
            // previous row's state.
            holder.checkBox.setChecked(selectedIds.contains(contact.mobileNo));

            if (selectable)
            {
                // The user's own row and the admin's row never get a visible checkbox, so neither
                // can be unchecked and removed or demoted through this list.
                if (contact.mobileNo.equals(myUserId) || contact.mobileNo.equals(adminId))
                {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.checkBox.setOnClickListener(null);
                }
                else
                {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setOnClickListener(view -> toggleSelection(contact, view));
                }
            }
            else
            {
                // In read-only mode the box is hidden and its listener removed so a recycled row
                // cannot toggle selection.
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.checkBox.setOnClickListener(null);
                holder.checkBox.setEnabled(false);
            }

            return convertView;
        }

        void disableRoleLabels()
        {
            showRoleLabels = false;
        }
    }

    /**
     * Builds the adapter on first use and then fills it for the current mode. For group modes the
     * items are local contact records and the checked set is the group's members, or only its
     * moderators while changingRole is set. Needs group to be non-null in every mode except
     * BlockedContacts.
     */
    private void refreshContacts()
    {
        if (contactAdapter == null)
        {
            contactAdapter = new ContactAdapter(getActivity());
            contactList.setAdapter(contactAdapter);
            contactList.setOnItemClickListener(this::onItemClick);
        }

        List<ChatHelper.Contact> appContacts;

        // Blocked contacts are both the items and the checked set, so every row starts checked and
        // unchecking one marks it to be unblocked on submit.
        if (mode == ChatHelper.ProfileAction.BlockedContacts)
        {
            appContacts = CallHelper.getBlockedContacts();
            contactAdapter.setSelectable(true);
            contactAdapter.disableRoleLabels();
            contacts = new ArrayList<>();
            contacts.addAll(appContacts);
        }
        else
        {
            contacts = CallHelper.getGroupContacts(group.groupId);
            moderatorIds.clear();

            // Any role other than participant counts as moderator here, which is what gives the
            // Moderator label.
            if(contacts != null && contacts.size() != 0)
            {
                for (ChatHelper.Contact contact : contacts)
                {
                    if (contact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
                    {
                        moderatorIds.add(contact.mobileNo);
                    }
                }
            }

            // For viewing or role changes, only group members are listed, each resolved to a local
            // contact record and created when none exists.
            if (changingRole || !canManageContacts)
            {
                appContacts = new ArrayList<>();

                if (contacts != null)
                {
                    for (ChatHelper.Contact contact : contacts)
                    {
                        ChatHelper.Contact appContact = AppController.getInstance().findContact(contact.mobileNo);
                        if (appContact == null)
                        {
                            appContact = AppController.getInstance().getOrCreateContact(contact.mobileNo, null, null);
                        }
                        appContacts.add(appContact);
                    }

                    // Walks backwards so remove(i) does not shift entries still to be checked;
                    // after this only moderators remain checked.
                    if (changingRole)
                    {
                        for (int i = contacts.size() - 1; i >= 0; i--)
                        {
                            if (contacts.get(i).role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR)
                            {
                                contacts.remove(i);
                            }
                        }
                    }
                }
            }
            else
            {
                // Owners managing members see the whole local contact list, so any contact can be
                // checked to be added.
                appContacts = AppController.getInstance().getContacts(false);

                if (contacts != null)
                {
                    for (ChatHelper.Contact contact : contacts)
                    {
                        // Here found is true when the member is missing from the local list; only
                        // such members are appended, so every current member has a row to uncheck.
                        boolean found = true;

                        for (ChatHelper.Contact appContact : appContacts)
                        {
                            if (appContact.mobileNo.equals(contact.mobileNo))
                            {
                                found = false;
                                break;
                            }
                        }

                        if (found)
                        {
                            appContacts.add(AppController.getInstance().getOrCreateContact(contact.mobileNo, null, null));
                        }
                    }
                }
            }

            // Rows can be checked only when the owner is managing members or choosing moderators.
            contactAdapter.setSelectable(canManageContacts || changingRole);
        }

        contactAdapter.setContacts(contacts, appContacts);
    }

    /**
     * Static hook for other code when a group's members change; it reloads the list only while
     * this screen is active and showing that same group id.
     */
    public static void refreshIfShowingGroup(String groupId)
    {
        BaseFragment fragment = instance;
        if (fragment != null && fragment.isCurrentlyActive())
        {
            if (group != null && group.groupId.equals(groupId))
            {
                instance.refreshContacts();
            }
        }
    }

    /**
     * Reloads the group by id so role and owner data are current, then decides whether this user
     * may edit members. A group not found leaves group null, so any later use of group.groupId
     * would fail.
     */
    private void loadGroup()
    {
        if (group != null)
        {
            group = AppController.getInstance().findGroup(group.groupId);
        }

        if(group != null)
        {
            if (group.isOwner())
            {
                // Owner rights matter only in ManageContacts; an owner opening ViewContacts still
                // gets a read-only list.
                canManageContacts = mode == ChatHelper.ProfileAction.ManageContacts;
            }

            adminId = group.mobileNo;
        }

        // The footer is hidden whenever members cannot be managed, including every mode that
        // reaches this method without owner rights.
        if (!canManageContacts)
        {
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the invite area with a single mobile-number field limited to 16 characters;
     * CharacterInputFilter with "+" also limits which characters can be typed.
     */
    private void resetInviteFields()
    {
        int viewCount = inviteFriendsHolder.getChildCount();
        inviteFriendsHolder.removeAllViews();

        for (int i = 0; i < 1; i++)
        {
            EditText edText = createInputField("Mobile number");
            inviteFriendsHolder.addView(edText);
            edText.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(16),
                    new CharacterInputFilter("+", false, true)
            });
        }
    }

    private EditText createInputField(String hint)
    {
        EditText edText = new EditText(getActivity());

        // 'unique' ID
        int id = ("id" + inviteFriendsHolder.getChildCount() + "-" + hint).hashCode();
        edText.setId(id);
        edText.setHint(hint);
        edText.setSingleLine();
        return edText;
    }

    public static InputFragment getInstance()
    {
        return instance;
    }

    /**
     * Runs the current mode's action with the typed text and returns a localized error to show, or
     * null on success. The first switch is a shared check for the text modes; the second does the
     * work. Several cases call the Moca SDK and judge success by its status code.
     */
    private String submit(String input)
    {
        switch (mode)
        {
            case CreateGroup:
            case RenameGroup:
            case CreateBlastGroup:
            case RenameBlastGroup:
            case CustomMsg:
            case DisplayName:
                // Text that is empty or only whitespace is refused, e.g. "   " trims to length 0.
                if (TextUtils.isEmpty(input) || input.trim().length() == 0)
                {
                    return LanguageManager.getLocalized("W61", "Input is required");
                }
                pendingValue = input;
                break;
        }

        switch (mode)
        {
            case CreateGroup:
            {
                // A new group name is only checked for a clash and turned into a temporary id
                // here; the contact picker that opens next creates the group.
                AppUtils.hideKeyboard(inputText);
                if (CallHelper.groupNameExists(input))
                {
                    return LanguageManager.getLocalized("", "Group name is already exists,Please give another name");
                }
                groupChanged = true;
                String group = AppUtils.toTempId(input);
                ContactsPickerFragment.openPicker(ContactsPickerFragment.PickerType.AddContactToGroup, group, null, "New Group", null);
                break;
            }
            case RenameGroup:
            {
                if (CallHelper.groupNameExists(input))
                {
                    return LanguageManager.getLocalized("", "Group name is already exists, Please give another name");
                }
                MOCA_STATUS_CODE status = Moca.instance().renameGroup(group.groupId, input);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    return LanguageManager.getLocalized("", "Unable to rename group");
                }
                break;
            }
            // Unchecked blocked contacts are unblocked; checked ones are taken out of the
            // selection as they are met and stay blocked.
            case BlockedContacts:
            {
                List<String> selectedIds = contactAdapter.selectedIds();
                if (contacts != null && contacts.size() != 0)
                {
                    for (ChatHelper.Contact contact : contacts)
                    {
                        if (selectedIds.contains(contact.mobileNo))
                        {
                            selectedIds.remove(contact.mobileNo);
                        }
                        else
                        {
                            Moca.instance().unblockContact(contact.mobileNo);
                        }
                    }
                }

                break;
            }
            case CreateBlastGroup:
            {
                AppUtils.hideKeyboard(inputText);
                // With no preselected contacts nothing is created and null is returned, so the
                // screen stays open without an error.
                if (preselectedContacts != null && preselectedContacts.size() > 0)
                {
                    groupChanged = false;
                    String group = AppUtils.toTempId(input);
                    List<String> contactIds = new ArrayList<>();

                    for (int i = 0; i < preselectedContacts.size(); i++)
                    {
                        ChatHelper.Contact contact = preselectedContacts.get(i);
                        // Each target id gets a "g" prefix plus groupId for a group, or a "c"
                        // prefix plus mobile number for a person.
                        String contactId = contact.isGroup ? "g" + contact.groupId : "c" + contact.mobileNo;
                        contactIds.add(contactId);
                    }

                    ChatHelper.TimedList timedList = new ChatHelper.TimedList(group, input, contactIds);

                    // A false result from addBlastGroup means the name is already taken; on
                    // success the chat view opens with the preselected contacts keyed by the typed
                    // name.
                    if (AppController.getInstance().addBlastGroup(timedList))
                    {
                        HashMap<String, Object> extras = new HashMap<>();
                        extras.put(input, preselectedContacts);
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatView, extras);
                    }
                    else
                    {
                        return "Already exists group name";
                    }
                }

                break;
            }
            case RenameBlastGroup:
            {
                // Keeps the pending blast group's id and members and replaces only its name.
                ChatHelper.TimedList timedList = new ChatHelper.TimedList(pendingGroupRequest.id, input, pendingGroupRequest.members);
                AppController.getInstance().updateBlastGroup(timedList);
                break;
            }
            case CustomMsg:
            {
                // The custom message goes with the current presence, so only the message changes.
                MOCA_STATUS_CODE status = Moca.instance().setProfileInfo(MainActivity.accountInfo.presence, pendingValue);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    return LanguageManager.getLocalized("", "Unable to set custom message.");
                }
                break;
            }
            case DisplayName:
            {
                MOCA_STATUS_CODE status = Moca.instance().setProfileDisplayName(pendingValue);
                // The local display name changes only after the SDK accepts it, so a failure
                // leaves the shown name as it was.
                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    MainActivity.accountInfo.displayName = pendingValue;
                }
                else
                {
                    return LanguageManager.getLocalized("", "Unable to set display name.");
                }
                break;
            }
            // Compares the final checks with the current members. Example: members A and B,
            // checked A and C. A is removed from the selection, B is deleted from the group, and
            // C, the only one left, is added.
            case ManageContacts:
            {
                ChatHelper.GroupInfo groupInfo = AppController.getInstance().findGroup(group.groupId);
                if (groupInfo == null)
                {
                    return "Unable to add contact. Try again later";
                }

                List<String> selectedIds = contactAdapter.selectedIds();
                if (contacts != null && contacts.size() != 0)
                {
                    for (ChatHelper.Contact contact : contacts)
                    {
                        if (selectedIds.contains(contact.mobileNo))
                        {
                            selectedIds.remove(contact.mobileNo);
                        }
                        else
                        {
                            Moca.instance().deleteContactFromGroup(groupInfo.groupId, contact.mobileNo);
                        }
                    }
                }

                if (selectedIds.size() != 0)
                {
                    for (String selectedId : selectedIds)
                    {
                        ChatHelper.Contact contact = AppController.getInstance().findContact(selectedId);

                        // When C has no local record, its mobile number is used as the display
                        // name and the mobile and email fields are sent empty.
                        Moca.instance().addContactToGroup(groupInfo.groupId, selectedId,
                                contact != null ? contact.displayName : selectedId,
                                contact != null ? contact.mobileNo : "",
                                contact != null ? contact.email : ""
                                );
                    }
                }

                break;
            }
            // Same comparison as ManageContacts, but over moderators only: unchecked moderators
            // become participants and newly checked members become moderators.
            case ChangeContactRole:
            {
                ChatHelper.GroupInfo groupInfo = AppController.getInstance().findGroup(group.groupId);
                if (groupInfo == null)
                {
                    return "Unable to add contact. Try again later";
                }

                List<String> selectedIds = contactAdapter.selectedIds();
                if (contacts != null && contacts.size() != 0)
                {
                    for (ChatHelper.Contact contact : contacts)
                    {
                        if (selectedIds.contains(contact.mobileNo))
                        {
                            selectedIds.remove(contact.mobileNo);
                        }
                        else
                        {
                            Moca.instance().changeGroupRole(groupInfo.groupId, contact.mobileNo, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                        }
                    }
                }

                if (selectedIds.size() != 0)
                {
                    for (String selectedId : selectedIds)
                    {
                        Moca.instance().changeGroupRole(groupInfo.groupId, selectedId, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                    }
                }

                break;
            }
            case DeleteGroup:
            {
                MOCA_STATUS_CODE status = Moca.instance().deleteGroup(group.groupId);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    return "Unable to delete group";
                }

                break;
            }
            // Each field is trimmed and must be at least 6 characters, and new and confirm must
            // match; the checks run in field order and the first failure is returned.
            case ChangePassword:
            {
                String oldPassword = oldPasswordInput.getText().toString().trim();
                String newPassword = newPasswordInput.getText().toString().trim();
                String confirmPassword = confirmPasswordInput.getText().toString().trim();

                if(TextUtils.isEmpty(oldPassword) || oldPassword.length() < 6)
                {
                    return LanguageManager.getLocalized("", "Enter valid old password");
                }

                if(TextUtils.isEmpty(newPassword) || newPassword.length() < 6)
                {
                    return LanguageManager.getLocalized("", "Enter valid new password");
                }

                if(TextUtils.isEmpty(confirmPassword) || confirmPassword.length() < 6)
                {
                    return LanguageManager.getLocalized("", "Enter valid confirm password");
                }
                else if(!newPassword.equals(confirmPassword))
                {
                    return LanguageManager.getLocalized("", "New password and confirm password must be same");
                }

                // Both passwords go to the SDK as MD5 hex digests made by AppUtils, not as typed
                // text.
                String oldPh = AppUtils.md5Hex(oldPassword);
                String newPh = AppUtils.md5Hex(newPassword);

                MOCA_STATUS_CODE status = Moca.instance().changePassword(oldPh, newPh);

                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    return LanguageManager.getLocalized("", "Unable to change password");
                }

                break;
            }
            case ForgotPassword:
            {
                String userName = userNameInput.getText().toString().trim();
                String email = emailInput.getText().toString().trim();

                // At least one field is required, and any field that is filled must look like an
                // email address, the username included.
                if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(email))
                {
                    return LanguageManager.getLocalized("W61", "Input is required");
                }
                else if(!TextUtils.isEmpty(userName) && !Patterns.EMAIL_ADDRESS.matcher(userName).matches())
                {
                    return LanguageManager.getLocalized("", "Enter valid username");
                }
                else if(!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    return LanguageManager.getLocalized("", "Enter valid email");
                }

                MOCA_STATUS_CODE status = Moca.instance().forgetPassword(userName, email);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    return LanguageManager.getLocalized("T90","Unable to process");
                }

                break;
            }
            default:
                break;
        }

        return null;
    }

    public static boolean isShowing()
    {
        // Null-safe: false before any fragment has attached.
        return instance == null ? false : ((BaseFragment)instance).isCurrentlyActive();
    }

    /**
     * The keyboard's Done action is handled as a tap on OK, so typing ends with the same submit
     * path.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        switch (actionId)
        {
            case EditorInfo.IME_ACTION_DONE:
                okButton.performClick();
                return true;
        }

        return false;
    }

    private boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Only the key-down half of Enter fires OK, so one press submits once and not on both down
        // and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_ENTER:
                    okButton.performClick();
                    return true;
            }
        }

        return false;
    }

    private void onItemClick(AdapterView adapterView, View view, int selection, long id)
    {
        contactAdapter.onRowClicked(selection);
    }

    /**
     * Clears the rights and holders from any earlier mode, then shows the views the current mode
     * needs. adminId starts empty and is set only in loadGroup, so only the group modes mark an
     * admin row.
     */
    private void applyMode()
    {
        canManageContacts = false;
        changingRole = false;
        myUserId = MainActivity.accountInfo.getLoginId();
        adminId = "";
        singleInputHolder.setVisibility(View.VISIBLE);
        changePasswordHolder.setVisibility(View.GONE);
        forgotPasswordHolder.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        switch (mode)
        {
            case CreateGroup:
            case CreateBlastGroup:
            {
                smileyButton.setVisibility(View.INVISIBLE);

                // A name passed through applyArguments is filled in; without one, the hint is
                // shown and the field takes focus.
                if (!TextUtils.isEmpty(defaultGroupName))
                {
                    inputText.setText(defaultGroupName);
                }
                else
                {
                    inputText.setHint(LanguageManager.getLocalized("", "Enter group name"));
                    inputText.requestFocus();
                }
                break;
            }
            case RenameGroup:
            case RenameBlastGroup:
            {
                smileyButton.setVisibility(View.INVISIBLE);
                inputText.setEnabled(true);
                break;
            }
            case CustomMsg:
            case DisplayName:
            {
                smileyButton.setVisibility(View.VISIBLE);
                break;
            }
            case ManageContacts:
            case ViewContacts:
            case ChangeContactRole:
            {
                smileyButton.setVisibility(View.INVISIBLE);
                contactList.setVisibility(View.VISIBLE);
                // Contact modes disable text entry; loadGroup must run before refreshContacts,
                // because it sets canManageContacts and adminId, which the list uses.
                inputText.setEnabled(false);
                loadGroup();
                refreshContacts();
                break;
            }
            case DeleteGroup:
            {
                smileyButton.setVisibility(View.INVISIBLE);
                inputText.setEnabled(false);
                break;
            }
            case InviteFriends:
            {
                singleInputHolder.setVisibility(View.VISIBLE);
                inputLimitText.setVisibility(View.GONE);
                inputText.setHint(LanguageManager.getLocalized("V71","Mobile number"));
                // Invites use a phone keyboard, 16 characters at most, with the IME action
                // labelled Invite.
                inputText.setImeActionLabel(LanguageManager.getLocalized("W40", "Invite"), KeyEvent.KEYCODE_ENTER);
                inputText.setInputType(InputType.TYPE_CLASS_PHONE);
                inputText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(16)
                });
                break;
            }
            case BlockedContacts:
            {
                singleInputHolder.setVisibility(View.GONE);
                contactList.setVisibility(View.VISIBLE);
                refreshContacts();
                break;
            }
            case ChangePassword:
            {
                singleInputHolder.setVisibility(View.GONE);
                changePasswordHolder.setVisibility(View.VISIBLE);
                break;
            }
            case ForgotPassword:
            {
                singleInputHolder.setVisibility(View.GONE);
                // ForgotPassword fills the username field from the text given to open.
                userNameInput.setText(initialText);
                forgotPasswordHolder.setVisibility(View.VISIBLE);
                break;
            }
        }

        smileyButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the next action and its inputs in static fields for onResume to read. A null text
     * becomes "". A limit of -1 becomes 64 for the six text-entry modes; any other mode keeps -1,
     * which means no limit. group is cleared here, so applyArguments has to come after this call.
     */
    public static void open(ChatHelper.ProfileAction action,  String id, String text, int limit)
    {
        mode = action;
        groupKey = id;
        initialText = text != null ? text : "";
        pendingValue = initialText;
        maxLength = limit;
        group = null;

        if (maxLength == -1)
        {
            switch (mode)
            {
                case CreateGroup:
                case RenameGroup:
                case CreateBlastGroup:
                case RenameBlastGroup:
                case CustomMsg:
                case DisplayName:
                {
                    maxLength = 64;
                    break;
                }
            }
        }
    }

    /**
     * Same as open, but first keeps the contacts that CreateBlastGroup will use as targets.
     */
    public static void openWithContacts(ChatHelper.ProfileAction action, String id, String text, int limit, final List<ChatHelper.Contact> contacts)
    {
        preselectedContacts = contacts;
        InputFragment.open(action, id, text, limit);
    }

    private static void setInstance(InputFragment inputFragment)
    {
        instance = inputFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.user_input_fragment, container, false);

        RelativeLayout root = view.findViewById(R.id.inputfRlRoot);
        singleInputHolder = view.findViewById(R.id.inputfRlSingleInputHolder);
        inputText = view.findViewById(R.id.inputfEtInputText);
        inputLimitText = view.findViewById(R.id.inputfTvInputLimit);
        changePasswordHolder = view.findViewById(R.id.inputfRlChangePassword);
        oldPasswordInput = view.findViewById(R.id.inputfEtOldPassword);
        newPasswordInput = view.findViewById(R.id.inputfEtNewPassword);
        confirmPasswordInput = view.findViewById(R.id.inputfEtConfirmPassword);
        forgotPasswordHolder = view.findViewById(R.id.inputfRlForgotPassword);
        userNameInput = view.findViewById(R.id.inputfEtUserName);
        emailInput = view.findViewById(R.id.inputfEtEmail);
        LinearLayout inviteFriendsGroup = view.findViewById(R.id.inputfLlInviteFriendsHolder);
        inviteFriendsHolder = view.findViewById(R.id.inputfLlInviteFriends);
        Button inviteMore = view.findViewById(R.id.inputfBtnInviteMore);
        contactList = view.findViewById(R.id.inputfLvManageContacts);
        smileyButton = view.findViewById(R.id.inputfIbSmiley);
        footer = view.findViewById(R.id.inputfLlFooter);
        Button cancelButton = view.findViewById(R.id.inputfBtnCancel);
        okButton = view.findViewById(R.id.inputfBtnOK);
        cancelButton.setText(LanguageManager.getLocalized("V50","CANCEL"));

        okButton.setText(LanguageManager.getLocalized("D27","OK"));
        progressBar = view.findViewById(R.id.uifLlProgressBar);

        // The invite area, member list and progress bar start hidden; applyMode shows the member
        // list only for the contact modes.
        inviteFriendsGroup.setVisibility(View.GONE);
        contactList.setVisibility(View.GONE);
        inviteMore.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        root.setBackgroundColor(MainActivity.getThemeColorPrimary());
        // Any touch on the background hides the keyboard; returning false lets the touch carry on
        // to other handlers.
        root.setOnTouchListener((v, event) ->
                {
                    AppUtils.hideKeyboard();
                    return false;
                }
        );

        // Done is set on the field so onEditorAction receives IME_ACTION_DONE and turns it into an
        // OK tap.
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputText.setImeActionLabel(LanguageManager.getLocalized("", "Send"), KeyEvent.KEYCODE_ENTER);
        inputText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        inputText.setOnKeyListener((v, keyCode, event) -> onKey(v, keyCode, event));
        inputText.setHintTextColor(AppUtils.getThemeColor(R.color.colorFontLastMsg));
        inputText.setTextColor(MainActivity.getDisplayNameColor());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_edit:
            {
                ChatHelper.ProfileAction newMode;

                // Leaving role mode clears the subtitle and goes back to ManageContacts.
                if (changingRole)
                {
                    changingRole = false;
                    MainActivity.getInstance().showTitle(groupKey, "");
                    newMode = ChatHelper.ProfileAction.ManageContacts;
                }
                else if (canManageContacts)
                {
                    changingRole = true;
                    MainActivity activity = MainActivity.getInstance();
                    String localizedStringChangeRole = LanguageManager.getLocalized("D330","Change role");
                    activity.showTitle(groupKey, localizedStringChangeRole);
                    newMode = ChatHelper.ProfileAction.ChangeContactRole;
                }
                else
                {
                    // The item is consumed with no change for users who cannot manage members.
                    return true;
                }

                mode = newMode;
                refreshContacts();
                return true;
            }
            case R.id.action_schedule_meeting_create:
            {
                okButton.performClick();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        switch (mode)
        {
            case CreateGroup:
            case RenameGroup:
            case CreateBlastGroup:
            case RenameBlastGroup:
            case CustomMsg:
            case ChangePassword:
            case ForgotPassword:
            {
                Drawable icon = ImageUtils.getTintedDrawable(R.drawable.tick_single, Color.WHITE, MainActivity.getTabColor(true));
                String localizedStringUpdate = LanguageManager.getLocalized("", "Update");
                menu.findItem(R.id.action_schedule_meeting_create).setVisible(true).setTitle(localizedStringUpdate).setIcon(icon);
                break;
            }
        }

        if (changingRole)
        {
            String localizedStringBack = LanguageManager.getLocalized("D63","Back");
            menu.findItem(R.id.action_edit).setVisible(true).setTitle(localizedStringBack);
        }
        else if (canManageContacts)
        {
            String localizedStringChangeRole = LanguageManager.getLocalized("D330","Change role");
            menu.findItem(R.id.action_edit).setVisible(true).setTitle(localizedStringChangeRole).setCheckable(false);
        }
    }

    @Override
    public void onResume()
    {
        // Rebuilds the screen from the static state each time it resumes, so one open call sets up
        // everything shown; with no mode or key it leaves the screen.
        super.onResume();

        if (mode != ChatHelper.ProfileAction.None && !TextUtils.isEmpty(groupKey))
        {
            String name;

            switch (mode)
            {
                case CreateGroup:
                    name = null;
                    break;
                default:
                    name = null;
                    break;
            }

            MainActivity.getInstance().showTitle(groupKey, name);

            // The filter is built only for a positive limit; a limit of zero or below skips both
            // the filter and the counter.
            InputFilter[] filterArray = maxLength > 0 ? new InputFilter[] { new InputFilter.LengthFilter(maxLength) } : null;

            if (maxLength > 0)
            {
                inputText.setFilters(filterArray);
                if (limitWatcher != null)
                {
                    inputText.removeTextChangedListener(limitWatcher);
                }
                limitWatcher = new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        ;
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        ;
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Shows the characters left, e.g. a limit of 64 with 10 typed shows "54".
                        inputLimitText.setText("" + (maxLength - s.length()));
                    }
                };
                inputText.addTextChangedListener(limitWatcher);
            }

            // The text is set after the filter and watcher are added, so the counter starts from
            // the initial text and text past the limit is cut by the length filter.
            inputText.setText(initialText);
            applyMode();
        }
        else
        {
            MainActivity.getInstance().onBackPressed();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.inputfBtnInviteMore:
                resetInviteFields();
                break;
            case R.id.inputfBtnOK:
            {
                // OK always submits the main text field; the password, contact and blast modes
                // read their own inputs or selection inside submit.
                String errorString = submit(inputText.getText().toString());
                if (!TextUtils.isEmpty(errorString))
                {
                    ToastHelper.showToastWithDuration(errorString, -1);
                }
                else
                {
                    AppUtils.hideKeyboard(inputText);
                    // After success the screen closes, except after a group name has gone on to
                    // the picker or a blast group has been created and its chat opened.
                    if (!groupChanged && !InputFragment.this.mode.equals(ChatHelper.ProfileAction.CreateBlastGroup))
                    {
                        MainActivity.getInstance().onBackPressed();
                    }
                }
                break;
            }
            case R.id.inputfBtnCancel:
                MainActivity.getInstance().onBackPressed();
                break;
        }
    }

    /**
     * Returns true when the back press was handled here. After a group name has gone to the picker
     * every back press is consumed; in role mode one press returns to member management.
     */
    public boolean handleBackPress()
    {
        if (groupChanged)
        {
            return true;
        }
        else if(changingRole)
        {
            changingRole = false;
            MainActivity.getInstance().showTitle(groupKey, "");
            mode = ChatHelper.ProfileAction.ManageContacts;
            refreshContacts();
            return true;
        }

        return false;
    }

    /**
     * Takes extra data for the screen by type: a group sets the group being edited, a map can give
     * a default group name under "input_group_name", and a blast group sets the one to rename.
     * Other types are ignored.
     */
    public void applyArguments(Object args)
    {
        if(args instanceof ChatHelper.GroupInfo)
        {
            group = (ChatHelper.GroupInfo) args;
        }
        else if(args instanceof HashMap)
        {
            defaultGroupName = (String) ((HashMap)args).get("input_group_name");
        }
        else if(args instanceof ChatHelper.TimedList)
        {
            pendingGroupRequest = (ChatHelper.TimedList) args;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // The static instance is set before the fragment attaches, so static helpers can reach it
        // from this point.
        setInstance(this);
        super.onAttach(context);
    }
}
