/*
 * Shows the archived conversations as a list. A tap opens a chat, and a long press starts a
 * multi-select action bar for pin, mute, unarchive, delete, mark unread and group actions.
 * loadChats builds chatItems by matching the keys in ChatsFragment.archivedChatTimes against the
 * controller's chat list, sorts them newest first and passes them to the adapter through
 * updateEmptyState. Every reload goes through scheduleRefresh, which throttles requests onto a
 * Handler-posted RefreshTask; that task calls refresh, which creates the adapter on its first run
 * and leaves the screen when the list is empty. Selection state lives in two parallel lists that
 * updateActionMenu reads through getActionAvailability to choose item visibility, icons and
 * titles. A static currentInstance, set on attach and cleared on detach, lets other code reach the
 * attached fragment, and onContactUpdate uses subscribedIds to choose between a one-row refresh
 * and a full reload.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.apputils.ItemTouchListener;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.MuteActions;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Fragment for the archived-chats screen; contentType is fixed in the constructor and keys the
 * stored scroll position.
 */
public class ArchivedChatsFragment extends BaseFragment
{
    /**
     * Set in onAttach; cleared in onDetach.
     */
    private static ArchivedChatsFragment currentInstance = null;

    /**
     * Returns the attached instance, or null while none is attached, so callers must check for
     * null.
     */
    public static ArchivedChatsFragment getCurrent()
    {
        return currentInstance;
    }

    /**
     * True only when a fragment is attached and its isCurrentlyActive reports true; false when
     * none is attached.
     */
    public static boolean isCurrentVisible()
    {
        ArchivedChatsFragment cur = getCurrent();

        if(cur != null){
            return cur.isCurrentlyActive();
        }
        else {
            return false;
        }
    }

    /**
     * True while a long press has started multi-select, so taps toggle selection instead of
     * opening the chat. finishActionMode resets it, and so does updateActionMenu when the
     * selection becomes empty.
     */
    private boolean selectionMode = false;

    /**
     * Parallel selection lists, one of conversation keys and one of the Conversation objects.
     * toggleSelection and select all always add and remove in both together, which keeps index i
     * of one matching index i of the other.
     */
    private final List<String> selectedChatIds = new ArrayList<>();
    private final List<ChatHelper.Conversation> selectedChats = new ArrayList<ChatHelper.Conversation>();

    private RecyclerView chatList;

    private TextView noResultsView;
    private TextView moreOptInfoView;

    /**
     * The running contextual action bar, or null. finishActionMode and closeSelection test it to
     * tell whether a selection session is open.
     */
    private ActionMode actionMode;

    /**
     * Callback for the selection action bar: it builds the menu once and dispatches item taps to
     * controller, dialog and group helpers.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The titles set here are only defaults; updateActionMenu rewrites visibility, icons
            // and titles whenever the selection changes.
            mode.getMenuInflater().inflate(R.menu.chats_selection_menu, menu);
            MenuItem pinItem = menu.findItem(R.id.action_chats_pin);
            MenuItem deleteItem = menu.findItem(R.id.action_chats_delete);
            MenuItem muteItem = menu.findItem(R.id.action_chats_mute);
            MenuItem archiveItem = menu.findItem(R.id.action_chats_archive);
            MenuItem viewContactItem = menu.findItem(R.id.action_chats_view_contact);
            MenuItem markUnreadItem = menu.findItem(R.id.action_chats_mark_as_unread);
            MenuItem selectAllItem = menu.findItem(R.id.action_chats_select_all);

            pinItem.setTitle(LanguageManager.getLocalized("", "Pin chat"));
            deleteItem.setTitle(LanguageManager.getLocalized("", "Delete chat"));
            muteItem.setTitle(LanguageManager.getLocalized("", "Mute chat"));
            archiveItem.setTitle(LanguageManager.getLocalized("", "Archive chat"));
            viewContactItem.setTitle(LanguageManager.getLocalized("", "View chat"));
            markUnreadItem.setTitle(LanguageManager.getLocalized("", "Mark as unread"));
            selectAllItem.setTitle(LanguageManager.getLocalized("", "Select all"));

            // All action icons share this grey, applied through tintIcon.
            final int iconColor = Color.parseColor("#A6A6A6");
            pinItem.setIcon(tintIcon(R.drawable.ic_menu_push_pin_24px, iconColor));
            deleteItem.setIcon(tintIcon(R.drawable.ic_delete, iconColor));
            muteItem.setIcon(tintIcon(R.drawable.speaker, iconColor));
            archiveItem.setIcon(tintIcon(R.drawable.ic_archive_black_24dp, iconColor));

            // onCreateActionMode runs inside startActionMode, so the field is already set before
            // that call returns to its caller.
            actionMode = mode;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework nothing was changed here; menu changes are made
            // in updateActionMenu instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

            // Most actions close the selection after running; select all clears this flag so the
            // bar stays open.
            boolean finishActionMode = true;

            int id = menuItem.getItemId();

            switch(id)
            {
                case R.id.action_chats_pin:
                {
                    // Each pair holds a chat key and its current pinned flag, looked up fresh from
                    // the controller by id.
                    List<Pair<String, Boolean>> chatItemList = new ArrayList<>();

                    for(int i=0; i < selectedChatIds.size(); i++)
                    {
                        String selectedChat = selectedChatIds.get(i);
                        ChatHelper.Conversation convo = AppController.getInstance().findChat(selectedChat);
                        chatItemList.add(new Pair<>(convo.key, convo.isPinned));
                    }
                    AppController.getInstance().setPinnedChats(chatItemList, true);

                    break;
                }
                case R.id.action_chats_delete:
                {
                    // Copies the ids because the finishActionMode call after the switch clears
                    // selectedChatIds before the user answers the dialog; the OK handler works
                    // from this copy.
                    final List<String> chatIds = new ArrayList<>(selectedChatIds);

                    showDeleteConfirm(chatIds);

                    break;
                }

                case R.id.action_chats_mute:
                {
                    // With nothing selected no call is made; otherwise toggleMute receives the
                    // whole selected list at once.
                    if(selectedChats.size() == 0){
                        break;
                    }

                    AppController.getInstance().toggleMute(selectedChats);

                    break;
                }

                case R.id.action_chats_archive:
                {
                    List<Pair<String, Boolean>> chats = new ArrayList<>();

                    for(int i=0; i < selectedChatIds.size(); i++)
                    {
                        // Pairs each id with its unread flag, which loadChats set to true for
                        // every chat in this list (the listed chat, kept in step with its id).
                        ChatHelper.Conversation convo = selectedChats.get(i);
                        chats.add(new Pair<>(convo.key, convo.unread));
                    }
                    AppController.getInstance().setArchivedChats(chats);

                    break;
                }
                case R.id.action_chats_delete_group:
                {
                    if(selectedChats.size() == 0){
                        break;
                    }

                    // Group actions use only the first selected chat; their items are shown only
                    // when exactly one group chat is selected, see getActionAvailability. The last
                    // argument picks the action: 0 for delete, 1 for exit, 2 for leave.
                    ChatHelper.Conversation convo = selectedChats.get(0);

                    GroupActions.applyGroupAction(MainActivity.getInstance(),
                            convo.groupId, 0);

                    break;
                }
                case R.id.action_chats_exit_group:
                {
                    if(selectedChats.size() == 0){
                        break;
                    }

                    ChatHelper.Conversation convo = selectedChats.get(0);

                    GroupActions.applyGroupAction(MainActivity.getInstance(),
                            convo.groupId, 1);

                    break;
                }

                case R.id.action_chats_leave_group:
                {
                    if(selectedChats.size() == 0){
                        break;
                    }

                    ChatHelper.Conversation convo = selectedChats.get(0);

                    GroupActions.applyGroupAction(MainActivity.getInstance(),
                            convo.groupId, 2);

                    break;
                }
                case R.id.action_chats_disable_group:
                {
                    if(selectedChats.size() == 0){
                        break;
                    }

                    ChatHelper.Conversation convo = selectedChats.get(0);
                    // The mute setting is derived from the group's isEnabled flag: a disabled
                    // group sends 1 and an enabled one sends 0.
                    ChatHelper.GroupInfo group = AppController.getInstance().findGroup(convo.groupId);

                    MuteActions.applyMuteSetting(MainActivity.getInstance(),
                            group.groupId, !group.isEnabled ? 1 : 0, group.groupName, null);

                    break;
                }
                case R.id.action_chats_mark_as_unread:
                {
                    // Evaluated once before the loop: it is "markasunread" only when no selected
                    // chat has unread messages or an unread mark; otherwise it is empty and the
                    // loop changes nothing.
                    String action = getActionAvailability("markasunread");

                    for(int i=0; i < selectedChatIds.size(); i++)
                    {
                        String selectedChat = selectedChatIds.get(i);
                        ChatHelper.Conversation convo = AppController.getInstance().findChat(selectedChat);

                        if(action.equals("markasunread")){
                            AppController.getInstance().setChatUnread(convo, true);
                        }
                    }

                    // Reloads the list so the new unread state shows, then asks the main activity
                    // to refresh as well.
                    scheduleRefresh("markasunread",  true, false);
                    MainActivity.getInstance().refreshIfIdle();

                    break;
                }
                case R.id.action_chats_view_contact:
                {
                    if(selectedChats.size() == 0){
                        break;
                    }

                    ChatHelper.Conversation convo = selectedChats.get(0);
                    // Looks up the contact by the conversation key and opens its profile screen
                    // with it.
                    ChatHelper.Contact contact = AppController.getInstance().findContact(convo.key);

                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
                    break;
                }
                case R.id.action_chats_select_all:
                {
                    // Selects every listed chat not yet selected, skipping the "archive" row and
                    // live conferences, and keeps both selection lists in step.
                    if(selectionMode) {
                        // Walks the listed chats in order, so newly selected chats are appended in
                        // display order after those already selected.
                        for (int i = 0; i < chatItems.size(); ++i) {
                            ChatHelper.Conversation item = chatItems.get(i);

                            if(item.key.equals("archive") || item.isLiveConf){
                                continue;
                            }

                            if(!selectedChatIds.contains(item.key))
                            {
                                selectedChatIds.add(item.key);
                                selectedChats.add(item);
                            }
                        }
                        // Rebuilds the menu for the larger selection and re-sends the list so the
                        // adapter highlights every selected row.
                        updateActionMenu();
                        updateEmptyState(chatItems);
                    }
                    finishActionMode = false;
                    break;
                }
            }

            // Closing the bar here also clears both selection lists through finishActionMode.
            if(finishActionMode){
                finishActionMode();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Runs when the bar is dismissed, so selection state is reset on that exit path too;
            // finishActionMode does nothing once actionMode is null.
            finishActionMode();
        }
    };

    /**
     * Orders by lastTime descending, newest first; Long.compare avoids the overflow a subtraction
     * could give. Example: lastTime 200 and 100 sorts the 200 chat first.
     */
    public static class RecentFirstComparator implements Comparator<ChatHelper.Conversation> {

        @Override
        public int compare(ChatHelper.Conversation lhs, ChatHelper.Conversation rhs) {
            return Long.compare(rhs.lastTime, lhs.lastTime);
        }

    }

    private LinearLayoutManager layoutManager;
    /**
     * The delete confirmation, held so dismissDialog can close it.
     */
    private AlertDialog dialog = null;

    public ArchivedChatsFragment() {

        // contentType is the key under which saveScrollPosition stores and scrollToArchiveHeader
        // reads the first visible row.
        contentType = ChatHelper.ScreenType.ArchivedChats;
    }

    /**
     * Syncs the action bar with the current selection, starting the bar first if none is running.
     */
    private void updateActionMenu() {

        if(actionMode == null)
        {
            // If startActionMode returns null the menu block is skipped and only the
            // empty-selection check below runs.
            actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
        }

        final int iconColor = Color.parseColor("#A6A6A6");

        if(actionMode != null)
        {
            MenuItem item = null;

            String pinAction = getActionAvailability("pin");

            item = actionMode.getMenu().findItem(R.id.action_chats_pin);
            item.setVisible(false);
            // The icon and title follow getActionAvailability: "pin" unless every selected chat is
            // already pinned.
            item.setIcon(tintIcon(pinAction.equals("pin") ? R.drawable.ic_menu_push_pin_24px : R.drawable.ic_menu_push_unpin_24px, iconColor));
            item.setTitle(LanguageManager.getLocalized("", pinAction.equals("pin") ? "Pin chat" : "Unpin chat"));

            item = actionMode.getMenu().findItem(R.id.action_chats_delete);
            // Delete is offered only when the selection holds no group chat.
            item.setVisible(!TextUtils.isEmpty(getActionAvailability("delete")) && getActionAvailability("delete").equals("delete"));
            item.setIcon(tintIcon(R.drawable.ic_delete, iconColor));

            String muteAction = getActionAvailability("mute");

            item = actionMode.getMenu().findItem(R.id.action_chats_mute);
            item.setVisible(true);
            // Shows the unmute icon and title only when every selected chat is muted. Example: two
            // chats with one muted yields "mute", so the mute icon and title are used.
            item.setIcon(tintIcon(!TextUtils.isEmpty(getActionAvailability("mute")) && !muteAction.equals("mute") ? R.drawable.ic_unmute : R.drawable.ic_mute, iconColor));

            if(!TextUtils.isEmpty(getActionAvailability("mute")) && !muteAction.equals("mute")) {
                item.setTitle(LanguageManager.getLocalized("", "Unmute chat"));
            }
            else{
                item.setTitle(LanguageManager.getLocalized("", "Mute chat"));
            }

            // On this screen the archive availability is always "unarchive", so the unarchive icon
            // and title are chosen.
            String archiveAction = getActionAvailability("archive");

            item = actionMode.getMenu().findItem(R.id.action_chats_archive);
            item.setVisible(!TextUtils.isEmpty(archiveAction));
            item.setIcon(tintIcon(archiveAction.equals("archive") ? R.drawable.ic_archive_black_24dp : R.drawable.ic_unarchive_black_24dp, iconColor));
            item.setTitle(LanguageManager.getLocalized("", archiveAction.equals("archive") ? "Archive chat" : "Unarchive chat"));

            item = actionMode.getMenu().findItem(R.id.action_chats_delete_group);
            // Each group item is shown only when getActionAvailability returns a non-empty string,
            // which needs exactly one selected group chat and the matching role.
            item.setVisible(!TextUtils.isEmpty(getActionAvailability("deletegroup")));

            item = actionMode.getMenu().findItem(R.id.action_chats_exit_group);
            item.setVisible(!TextUtils.isEmpty(getActionAvailability("exitgroup")));

            item = actionMode.getMenu().findItem(R.id.action_chats_leave_group);
            item.setVisible(!TextUtils.isEmpty(getActionAvailability("leavegroup")));

            String disableGroupAction = getActionAvailability("disablegroup");

            item = actionMode.getMenu().findItem(R.id.action_chats_disable_group);
            item.setVisible(false);
            item.setTitle(LanguageManager.getLocalized("", disableGroupAction.equals("disableGroup") ? "Disable group" : "Enable group"));

            String viewAction = getActionAvailability("view");

            item = actionMode.getMenu().findItem(R.id.action_chats_view_contact);
            item.setVisible(!TextUtils.isEmpty(viewAction));
            // A single selected group is titled "Group info" and a single contact "View contact";
            // the item is hidden for zero or several chats.
            item.setTitle(LanguageManager.getLocalized("", viewAction.equals("groupinfo") ? "Group info":"View contact"));

            String markAsUnreadAction = getActionAvailability("markasunread");
            item = actionMode.getMenu().findItem(R.id.action_chats_mark_as_unread);
            item.setVisible(!TextUtils.isEmpty(markAsUnreadAction));
            item.setTitle(LanguageManager.getLocalized("", (!TextUtils.isEmpty(markAsUnreadAction) && markAsUnreadAction.equals("markasunread")) ? "Mark as unread":"Mark as read"));

            item = actionMode.getMenu().findItem(R.id.action_chats_select_all);
            item.setVisible(!TextUtils.isEmpty(getActionAvailability("selectall")));

            // The bar title shows the selected count; three chats give "3 ".
            actionMode.setTitle(LanguageManager.formatString("", "%s ", selectedChatIds.size() + ""));
        }

        // Toggling off the last selected chat leaves selection mode and closes the bar.
        if(selectedChatIds.size() == 0)
        {
            selectionMode = false;

            finishActionMode();
        }
    }

    /**
     * OK handler of the delete dialog: deletes the messages for each id whose chat is still found
     * by the controller, skipping ids it no longer knows.
     */
    private void deleteSelectedChats(final List<String> chatIds, DialogInterface dialog, int which) {

        for(int i=0; i < chatIds.size(); i++)
        {
            String selectedChat = chatIds.get(i);

            ChatHelper.Conversation convo = AppController.getInstance().findChat(selectedChat);
            if(convo != null) {
                deleteMessages(convo.contactKey);
            }
        }
    }

    private void onDeleteCancelled(DialogInterface dialog, int which) {

        // Cancelling only closes the dialog; the selection was already cleared when the bar
        // closed.
        dismissDialog();
    }

    private void scrollToArchiveHeader() {

        // Reads the stored first visible row; -1 means nothing is stored, and the list stays where
        // it is.
        int archiveHeaderPosition = AppController.getInstance().getStoredInt(contentType);
        if(archiveHeaderPosition == -1){
            return;
        }

        chatList.scrollToPosition(archiveHeaderPosition);
    }

    /**
     * Rebuilds chatItems and subscribedIds from scratch on every call, so entries from a previous
     * load never linger.
     */
    private void loadChats() {

        List<ChatHelper.Conversation> chats = AppController.getInstance().getChatList(true);

        subscribedIds.clear();
        chatItems.clear();

        MainActivity.getInstance().refreshIfIdle();

        // The shared archive map is loaded from the controller only while it is empty, so an empty
        // archive triggers a load attempt on every call.
        if(ChatsFragment.archivedChatTimes.size() == 0){
            ChatsFragment.archivedChatTimes = AppController.getInstance().loadArchivedChats();
        }

        // For each archived key the current chat list is searched from its end and the first match
        // is used. A key with no match gets a chat from getOrCreateChat, and is skipped if that
        // returns null.
        for(Map.Entry<String, Long> entry : ChatsFragment.archivedChatTimes.entrySet())
        {
            boolean found = false;

            for(int i = (chats.size() - 1); i >= 0; --i) {
                ChatHelper.Conversation conversation = chats.get(i);

                if(entry.getKey().equals(conversation.key))
                {
                    // Every archived chat is flagged unread here; the archive action later sends
                    // this flag along with each key.
                    conversation.unread = true;
                    chatItems.add(conversation);
                    found = true;
                    break;
                }
            }

            if(!found) {
                ChatHelper.Conversation convo = AppController.getInstance().getOrCreateChat(entry.getKey());
                if(convo != null) {
                    convo.unread = true;
                    chatItems.add(convo);
                }
            }
        }

        for(ChatHelper.Conversation item : chatItems) {
            // A subscription id is "g" plus the group id for groups and "c" plus the contact key
            // otherwise, the same forms onContactUpdate checks. Example: group 42 gives "g42".
            subscribedIds.add(item.isGroup ? "g" + item.groupId : "c" + item.contactKey);
        }

        if(chatItems.size() != 0){
            // Sorts newest first; the sort is skipped for an empty list.
            Collections.sort(chatItems, new RecentFirstComparator());
        }
        updateEmptyState(chatItems);
    }

    /**
     * Clears both selection lists together, plus the row highlights when the adapter exists.
     */
    private void clearSelection()
    {
        selectedChatIds.clear();
        selectedChats.clear();

        if(adapter != null)
        {
            adapter.clearSelection();
        }
    }

    private void saveScrollPosition()
    {

        // Does nothing until refresh has created the layout manager.
        if(layoutManager == null){
            return;
        }

        // Saves the index of the first visible row under contentType; scrollToArchiveHeader reads
        // it back on the next refresh.
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        AppController.getInstance().saveIntState(contentType, firstVisiblePosition);
    }

    private void setupListeners() {

        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Saves only when scrolling stops, not on every scroll frame.
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    saveScrollPosition();
                }

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // A tap opens the chat, or toggles it in selection mode; a long press starts selection.
        chatList.addOnItemTouchListener(new ItemTouchListener(MainActivity.getInstance(), chatList, new ItemTouchListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                ChatHelper.Conversation convo = adapter.getItem(position);

                if(selectionMode)
                {
                    // The "archive" row is skipped only when it is also a live conference;
                    // toggleSelection itself refuses live conferences with a toast.
                    if(convo.key.equals("archive")){
                        if(convo.isLiveConf)
                        {
                            return;
                        }
                    }
                    toggleSelection(convo);
                }
                else
                {
                    // Saves the position before leaving, so returning to this screen restores the
                    // same spot.
                    saveScrollPosition();

                    // Groups open by a key built from groupId, contacts by contactKey.
                    String openId = convo.isGroup ? AppController.toGroupKey(convo.groupId) : convo.contactKey;

                    // In search mode the search view and keyboard are closed first, then the chat
                    // screen opens with the contact found for that key.
                    if(searchMode) {
                        ChatHelper.Contact contact = AppController.getInstance().findContact(openId);

                        MainActivity.getInstance().collapseSearchView();
                        AppUtils.hideKeyboard();
                        MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ChatView, contact);
                    }
                    else {
                        MainActivity.getInstance().openChat(openId);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                ChatHelper.Conversation convo = adapter.getItem(position);

                // The "archive" row cannot start a selection.
                if(convo.key.equals("archive")){
                    return;
                }

                selectionMode = true;
                toggleSelection(convo);

                // toggleSelection already starts the bar through updateActionMenu, so this acts
                // only if that start returned null.
                if(actionMode == null) {
                    actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
                }
            }
        }));
    }

    /**
     * Adds the chat to both selection lists or removes it from both, then refreshes the menu and
     * that row's highlight.
     */
    private void toggleSelection(ChatHelper.Conversation convo)
    {
        // Live conferences cannot be selected; the user gets a toast and nothing changes.
        if(convo.isLiveConf)
        {
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("", "This is Live conf, unable to do action"), -1);
            return;
        }

        boolean selected;

        if(selectedChatIds.contains(convo.key))
        {
            selectedChatIds.remove(convo.key);
            selectedChats.remove(convo);
            selected = false;
        }
        else
        {
            selectedChatIds.add(convo.key);
            selectedChats.add(convo);
            selected = true;
        }

        updateActionMenu();

        if(adapter != null) {
            adapter.setSelected(convo.key, selected, true);
        }
    }

    private static void setCurrent(ArchivedChatsFragment fragment)
    {
        currentInstance = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only finds views and sets listeners; the adapter and layout manager are created on the
        // first refresh.
        View v = inflater.inflate(R.layout.archived_chats_fragment, container, false);

        //The root layout of the fragment
        RelativeLayout root = (RelativeLayout)v.findViewById(R.id.chatsfRlRoot);

        //The list of Chats
        chatList = (RecyclerView) v.findViewById(R.id.chatsfLvChatHistories);
        setupListeners();

        //Set the text to show when there is no search results to display
        noResultsView = (TextView)v.findViewById(R.id.chatsfTvNoResultsFound);

        //Set the text to show which gives more info about chat list
        moreOptInfoView = (TextView)v.findViewById(R.id.chatsfTvMoreOptInfo);
        moreOptInfoView.setText(LanguageManager.getLocalized("V247", "Tap and hold on a chat for more options"));

        // The background colour comes from the main activity so it follows the current theme.
        root.setBackgroundColor(MainActivity.getBackgroundColor());

        //Initialize the empty view
        noResultsView.setVisibility(View.GONE);
        // Both messages start hidden; updateEmptyState shows them once the adapter reports a row
        // count.
        moreOptInfoView.setVisibility(View.GONE);

        return v;
    }

    /**
     * Returns true when a selection bar was open and has now been closed, and false when there was
     * nothing to close.
     */
    public boolean closeSelection() {

        if(actionMode != null){
            finishActionMode();
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Drops any pending refresh so it cannot run while the fragment is paused.
        handler.removeCallbacks(refreshTask);

        if(adapter != null) {
            adapter.notifyChanged(true, null, null);
        }

        // Drops pending group and mute actions, saves the scroll position, releases media and
        // closes any open selection.
        GroupActions.clearPending();
        GroupActions.cancelPending();

        saveScrollPosition();

        MuteActions.clearPending();

        MainActivity.getInstance().releaseMediaHelper();

        finishActionMode();
    }

    public void refreshAll() {

        // A full reload, since the true flag makes refresh call loadChats.
        scheduleRefresh("update", true, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        MainActivity.getInstance().showTitle(LanguageManager.getLocalized("", "Archived chats"), "");

        // Each start reloads the list; the first refresh here also creates the adapter.
        scheduleRefresh("onStart", true, false);
    }

    // Pending refresh request, posted to the handler by scheduleRefresh
    private class RefreshTask implements Runnable
    {
        /**
         * True only before the first request; nothing in this class sets it back, so later
         * requests take the other branch of scheduleRefresh.
         */
        private boolean ready = true;
        private boolean scheduled = false;

        /**
         * Handed to refresh as its callback flag; true makes refresh call loadChats.
         */
        private boolean animate;
        private boolean forceRefresh;
        private String pendingSource = "";

        /**
         * Time of the last immediate post; the starting -1 makes the first elapsed-time check
         * pass.
         */
        private long lastRunTime = -1;

        @Override
        public void run()
        {
            // Uses whichever source and flag were stored last, since later requests overwrite them
            // before the post runs.
            refresh(pendingSource, animate);
        }
    }

    private final RefreshTask refreshTask = new RefreshTask();

    /*
    Coalesces refresh requests: a new refresh is posted at most once per second
    unless a scheduled one is replaced.
     */
    public void scheduleRefresh(String why, boolean callback, boolean forced)
    {
        // Requests are ignored until onCreateView has found the list.
        if(chatList == null){
            return;
        }

        // Default delay of 1 ms for a request outside the one-second window.
        long delayMillis = 1;
        boolean defer = false;

        if(refreshTask.ready)
        {
            refreshTask.ready = false;
            refreshTask.animate = callback;
            refreshTask.forceRefresh = forced;
        }
        else
        {
            if(refreshTask.scheduled)
            {
                handler.removeCallbacks(refreshTask);

                refreshTask.scheduled = false;
                refreshTask.animate = callback;
                refreshTask.forceRefresh = forced;

                defer = true;
            }
            else {
                boolean areBothParametersEqualToStoredValues = refreshTask.animate == callback && refreshTask.forceRefresh == forced;

                // A repeat request with the same flags is posted with a 500 ms delay if it takes
                // the immediate branch; changed flags overwrite the stored ones instead.
                if(areBothParametersEqualToStoredValues)
                {
                    delayMillis = 500;
                }
                else{
                    refreshTask.animate = callback;
                    refreshTask.forceRefresh = forced;
                }
            }
        }

        long now = System.currentTimeMillis();

        // A request within one second of the last posted one is queued to run when that second
        // ends. The initial lastRunTime of -1 lets the very first request through.
        if(defer || (now - refreshTask.lastRunTime) > 1000)
        {
            refreshTask.lastRunTime = System.currentTimeMillis();
            refreshTask.pendingSource = why;

            handler.removeCallbacks(refreshTask);
            // Removing first means at most one copy of the task is queued.
            handler.postDelayed(refreshTask, delayMillis);
        }
        else
        {
            refreshTask.pendingSource = why;

            handler.removeCallbacks(refreshTask);
            // Example: a last post at 10,000 ms and a request at 10,300 ms give a delay of 700 ms,
            // so the run lands at 11,000. Each request replaces the earlier pending post, so a
            // burst runs once.
            handler.postDelayed(refreshTask, 1000 - (now - refreshTask.lastRunTime));
        }
    }

    /**
     * Created without a looper argument, so posts run on the looper of the thread that constructs
     * the fragment.
     */
    private final Handler handler = new Handler();

    private ChatListAdapter adapter = null;
    /**
     * The archived chats currently listed, filled by loadChats and read by select all and the
     * "selectall" availability check.
     */
    private final List<ChatHelper.Conversation> chatItems = new ArrayList<>();

    /**
     * Gives the list to the adapter, which returns the number of rows shown. A search with a
     * non-empty query and no rows shows the no-results text; otherwise an empty list shows "There
     * are no chats", and the tap-and-hold hint appears only when there are rows.
     */
    private void updateEmptyState(List<ChatHelper.Conversation> chatItems)
    {
        int itemCount = adapter.setChats(chatItems, searchMode, searchQuery, selectedChatIds);

        if(searchMode && itemCount == 0 && !searchQuery.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.setText(LanguageManager.formatString("", "No results found for '%s'", searchQuery));
            moreOptInfoView.setVisibility(View.GONE);
        }
        else
        {
            if(itemCount == 0) {
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(LanguageManager.getLocalized("V396", "There are no chats"));
            }
            else {
                noResultsView.setVisibility(View.GONE);
            }
            moreOptInfoView.setVisibility(itemCount != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keys of the listed chats, in "g" or "c" form, checked by onContactUpdate.
     */
    private final List<String> subscribedIds = new ArrayList<>();

    private void refresh(String why, boolean callback)
    {
        if (chatList == null){
            return;
        }

        // Sets up the adapter, layout manager and divider once, on the first refresh.
        if(adapter == null)
        {
            adapter = new ChatListAdapter();

            layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);

            chatList.addItemDecoration(new DividerItemDecoration(chatList.getContext(), DividerItemDecoration.VERTICAL));
            chatList.setLayoutManager(layoutManager);

            chatList.setAdapter(adapter);
        }

        // Restores the saved position before any reload, on every refresh.
        scrollToArchiveHeader();

        if(callback){
            loadChats();
        }

        int chatCount = chatItems.size();
        // An empty archive closes this screen through back navigation; without the callback flag
        // the count is that of the previous load.
        if(chatCount == 0)
        {
            MainActivity.getInstance().onBackPressed();
            return;
        }
    }

    /**
     * Ends the bar and resets the selection; when no bar is open it does nothing, so repeated
     * calls are harmless.
     */
    public void finishActionMode ()
    {
        if(actionMode != null)
        {
            actionMode.finish();
            actionMode = null;

            clearSelection();
            selectionMode = false;
        }
    }

    private Drawable tintIcon(int drawableId, int color) {

        // Passes the drawable, the white constant and the target colour unchanged to ImageUtils.
        return ImageUtils.getTintedDrawable(drawableId, 0xffffffff, color);
    }

    /**
     * Returns the action string that a menu item should show, or an empty string to hide it,
     * judged from selectedChats and, for select all, chatItems.
     */
    private String getActionAvailability(String action) {

        String availableAction;

        switch(action)
        {
            case "pin": {

                // Stays true only if every selected chat is pinned; an empty selection also yields
                // "unpin".
                boolean pinned = true;
                for(int i=0; i < selectedChats.size(); i++) {
                    if(!selectedChats.get(i).isPinned) {
                        pinned = false;
                        break;
                    }
                }
                availableAction = !pinned ? "pin" : "unpin";

                break;
            }
            case "delete": {

                // Any group chat in the selection hides delete.
                boolean deleted = false;
                for(int i=0; i < selectedChats.size(); i++) {
                    if(selectedChats.get(i).isGroup) {
                        deleted = true;
                        break;
                    }
                }
                availableAction = !deleted ? "delete" : "";

                break;
            }
            case "mute": {

                availableAction = "";

                if(selectedChats.size() != 0)
                {
                    // "unmute" survives only when every selected chat is muted; an empty selection
                    // yields an empty string.
                    availableAction = "unmute";

                    for(int i=0; i < selectedChats.size(); i++)
                    {
                        if(!selectedChats.get(i).isMuted) {
                            availableAction = "mute";
                        }
                    }
                }

                break;
            }
            case "archive": {
                // Every chat on this screen is archived, so unarchive is the only direction
                // offered.
                availableAction = "unarchive";
                break;
            }
            case "view": {
                availableAction = "";

                if(selectedChats.size() == 1)
                {
                    if(selectedChats.get(0).isGroup) {
                        availableAction ="groupinfo";
                    }
                    else {
                        availableAction ="viewcontact";
                    }
                }
                break;
            }
            case "markasunread": {

                // Any chat with unread messages or an unread mark hides mark-as-unread.
                boolean readsExist = false;
                for(int i=0; i < selectedChats.size(); i++)
                {
                    ChatHelper.Conversation convo = selectedChats.get(i);
                    if(convo.unreadCount > 0 || convo.markedUnread) {
                        readsExist = true;
                        break;
                    }
                }
                availableAction = !readsExist ? "markasunread" : "";
                break;
            }
            case "selectall": {

                // Available while the selected count differs from the listed count; 2 of 5
                // selected shows it, 5 of 5 hides it.
                int chatItemsSize = (chatItems.size() != 0 ? chatItems.size():0);

                boolean selectAllAvailable = false;
                if(chatItemsSize != selectedChats.size()) {
                    selectAllAvailable = true;
                }
                availableAction = selectAllAvailable ? "selectall" : "";
                break;
            }
            case "deletegroup":
            case "exitgroup":
            case "leavegroup":
            case "disablegroup":{

                // Shared check for the four group actions, which all need exactly one selected
                // group chat.
                boolean selectAllAvailable = false;

                if(selectedChats.size() == 1)
                {
                    ChatHelper.Conversation convo = selectedChats.get(0);

                    if(convo.isGroup)
                    {
                        ChatHelper.GroupInfo groupInfo = AppController.getInstance().findGroup(convo.groupId);

                        MOCA_GROUP_ROLE role = null;

                        // The user is the owner when their number matches the group's mobileNo.
                        // Otherwise the role comes from the SDK member list, or defaults to
                        // participant when the user is not in it; a null list leaves role null, so
                        // no action is offered.
                        if(MainActivity.isOwnUser(groupInfo.mobileNo))
                        {
                            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
                        }
                        else
                        {
                            List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(groupInfo.groupId);
                            if(contacts != null)
                            {
                                boolean isParticipant = false;

                                for(MOCA_GROUP_CONTACT contact : contacts)
                                {
                                    if(MainActivity.isOwnUser(contact.mobileNo))
                                    {
                                        isParticipant = true;
                                        role = contact.role;
                                        break;
                                    }
                                }

                                if(!isParticipant)
                                {
                                    role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
                                }
                            }
                        }

                        if(action.equals("deletegroup")
                                && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER)
                        {
                            selectAllAvailable = true;
                        }
                        else if(action.equals("disablegroup")
                                && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER)
                        {
                            // An owner of an enabled group keeps "disablegroup"; a disabled group
                            // returns "enablegroup" instead.
                            action = (groupInfo.isEnabled ? "disablegroup":"enablegroup");
                            selectAllAvailable = true;
                        }
                        else if(action.equals("exitgroup")
                                && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)
                        {
                            selectAllAvailable = true;
                        }
                        else if(action.equals("leavegroup")
                                && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT
                                && CallHelper.hasMobileContact(groupInfo.groupId)){
                            selectAllAvailable = true;
                        }
                    }
                }
                availableAction = selectAllAvailable ? action : "";
                break;
            }
            default: {
                availableAction = "";
                break;
            }
        }

        return availableAction;
    }

    private void showDeleteConfirm(final List<String> chatIds)
    {
        // The dialog theme follows the app's dark or light setting.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeManager.isDark() ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert
                :
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        String text;
        // More than one chat gives text such as "delete this 3 chats"; one gives "delete this
        // chat".
        if(chatIds.size() > 1){
            text = "delete this " + chatIds.size() + " chats";
        }
        else {
            text = "delete this chat";
        }
        builder.setTitle("Delete chat");
        builder.setMessage(LanguageManager.formatString("W256", "Are you sure want to %s?", text));
        builder.setPositiveButton(LanguageManager.getLocalized("D27", "OK"), (dialog, which) -> deleteSelectedChats(chatIds, dialog, which));
        builder.setNegativeButton(LanguageManager.getLocalized("V50", "Cancel"), (dialog, which) -> onDeleteCancelled(dialog, which));

        dialog = builder.create();
        dialog.show();

        // The window is tinted after show so that it already exists.
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }

    private void deleteMessages(String mobileNo)
    {
        // Deletes the stored messages for that number; a failure shows a toast and a success asks
        // the main activity to refresh.
        MOCA_STATUS_CODE res = Moca.instance().deleteMessageByContactNo(mobileNo, false);
        if(res != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastHelper.showToastWithDuration(LanguageManager.getLocalized("T90", "Unable to process."),
                      -1);
        }

        if(res == MOCA_STATUS_CODE.MOCA_STATUS_OK){
            MainActivity.getInstance().refreshIfIdle();
            return;
        }
    }

    private void dismissDialog()
    {
        // Dismisses only a showing dialog, but always drops the reference so a later call does
        // nothing.
        if(dialog != null){
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // Registered before super.onAttach, so getCurrent already returns this fragment while
        // attaching.
        setCurrent(this);

        //Call the super class method
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared only while the field still points here, so a newer instance registered since is
        // not removed.
        if(currentInstance == this){
            setCurrent(null);
        }
    }

    public void onContactUpdate(String groupId, String mobileNo, String method)
    {
        // Row-level events for a listed chat (group picture, info, typing, picture received)
        // refresh just that row and return.
        if(method.equals("grouppicchange") || method.equals("info") ||
                method.equals("typingnotify") || method.equals("picreceive"))
        {
            if(subscribedIds.contains("g" + groupId) || subscribedIds.contains("c" + mobileNo)) {

                adapter.refreshChatRow(groupId, mobileNo, method, chatList);//Refresh only that chat row instead of all chatrows
                return;
            }
        }

        // New history or a new message triggers a reload even for chats not listed; any other
        // event triggers one only for a listed chat.
        if(method.equals("newhistory") || method.equals("newmsg") || (subscribedIds.contains("g" + groupId) || subscribedIds.contains("c" + mobileNo))) {
            scheduleRefresh("updateByContact", true, false);
        }
    }

    private String searchQuery = "";
    /**
     * Read by the tap handler and updateEmptyState to switch to search behaviour; searchQuery
     * supplies the text used when there are no results.
     */
    private boolean searchMode = false;
}
