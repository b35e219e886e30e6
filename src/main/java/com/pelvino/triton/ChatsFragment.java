/*
 * Shows the conversation list and a contextual action bar for acting on selected chats. onAttach
 * publishes the fragment as a static instance, onCreateView binds the views and touch listeners,
 * and onStart either pauses refreshing or calls loadNextPage. Refresh requests from loadNextPage,
 * search and update callbacks all go through scheduleRefresh, which posts the single RefreshTask
 * on the handler. The task runs refreshChats, which can rebuild chatItems through reloadChatList
 * and then hands the rows to the adapter through updateEmptyView. A long press starts selection
 * mode, which fills two parallel selection lists that getActionState reads to decide which menu
 * items updateActionMenu shows. The static archive and pinned caches are shared by every instance
 * and loaded lazily while they are empty.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.MuteActions;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.ItemTouchListener;
import com.pelvino.triton.apputils.ImageUtils;
import com.pelvino.triton.fcm.FcmMessage;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_GROUP_CONTACT;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseFragment, whose contentType field is set in the constructor and used as the key for
 * saving and restoring the scroll position.
 */
public class ChatsFragment extends BaseFragment {

    /**
     * Static cache of archive entries keyed by chat key. Only the keys and the size are read here:
     * keys decide which rows reloadChatList removes, and the size labels the archive row. It is
     * reloaded only while empty.
     */
    public static HashMap<String, Long> archivedChatTimes = new HashMap<>();
    /**
     * Static ordered list of pinned chat keys. The key at index i is placed at row i by
     * reloadChatList, and it also counts as pinned when pin pairs are built. It is reloaded only
     * while empty.
     */
    public static List<String> pinnedChatIds = new ArrayList<>();
    /**
     * While true, canLoadMore allows a new pagination request whatever pendingPaginationCount
     * holds.
     */
    public static boolean paginationEnded = false;

    /**
     * Counts requests sent by loadNextPage. canLoadMore allows a request only while this is zero
     * or paginationEnded is set; otherwise loadNextPage schedules a refresh instead.
     */
    private static int pendingPaginationCount = 0;
    /**
     * Set by onAttach through setInstance and read by getInstance and isActive.
     */
    private static ChatsFragment instance = null;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment. It carries both the debounced RefreshTask and the delayed archive-count update.
     */
    private final Handler handler = new Handler();
    /**
     * Rows handed to the adapter. Pinned chats come first, the rest are sorted newest first, and
     * the "archive" pseudo row comes last when anything is archived.
     */
    private final List<ChatHelper.Conversation> chatItems = new ArrayList<>();
    /**
     * Kept in step with selectedChats: toggleSelection and select all add to both lists, and
     * clearSelection empties both. Action handlers iterate these keys, while getActionState
     * inspects the conversation objects.
     */
    private final List<String> selectedChatIds = new ArrayList<>();
    private final List<ChatHelper.Conversation> selectedChats = new ArrayList<>();
    /**
     * Holds "g"+groupId for group rows and "c"+contactKey for other rows. onContactUpdate uses it
     * to ignore non-message updates for chats that are not listed.
     */
    private final List<String> visibleChatKeys = new ArrayList<>();
    /**
     * A single reused Runnable, so handler.removeCallbacks(refreshTask) cancels whatever refresh
     * is still pending.
     */
    private final ChatsFragment.RefreshTask refreshTask = new ChatsFragment.RefreshTask();

    private RecyclerView chatsRecyclerView;
    private TextView noResultsView;
    private TextView moreOptInfoView;
    private RelativeLayout updateAvailHolder;
    private RelativeLayout updatedPolicyHolder;
    private TextView updatedPolicyText;
    private ImageView updatedPolicyIcon;
    private LinearLayoutManager layoutManager;
    private AlertDialog confirmDialog;
    private ChatListAdapter chatsAdapter;
    private ImageView closePolicyButton;
    private ActionMode actionMode;

    private String searchQuery = "";
    /**
     * Id of the last pagination request. onPaginationDone clears it only when the finished id
     * matches.
     */
    private String requestId = "";

    private boolean selectionMode = false;
    private boolean searchActive = false;
    /**
     * Set by onStart when a single-message notification is pending. While it is set, refreshChats
     * restores the scroll position and returns without rebuilding; onPause clears it.
     */
    private boolean refreshPaused = false;

    /**
     * Callback for the contextual action bar started by a long press or by updateActionMenu.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {

        // Performs the tapped action on the current selection and then leaves selection mode,
        // except for select all, which keeps the bar open.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            int itemId = item.getItemId();
            boolean finishSelection = true;
            int i;
            ChatHelper.Conversation chat;
            ChatHelper.Contact contact;
            switch (itemId) {
                case R.id.action_chats_archive:
                    // Builds one (key, isArchived) pair per selected key, creating the
                    // conversation when findChat has none. For example, with chats a (not
                    // archived) and b (archived) selected, the list is [(a,false),(b,true)].
                    List archiveList = new ArrayList();

                    for (i = 0; i < selectedChatIds.size(); ++i) {
                        String key = (selectedChatIds.get(i));
                        chat = AppController.getInstance().findChat(key);
                        if (chat == null) {
                            chat = AppController.getInstance().getOrCreateChat(key);
                        }

                        if (chat != null) {
                            boolean value = false;
                            if (chat.isArchived) value = true;
                            archiveList.add(new Pair(chat.key, value));
                        }
                    }

                    if (archiveList.size() != 0) {
                        AppController.getInstance().setArchivedChats(archiveList);
                    }

                    // Posted 200 ms later on the fragment's handler, after setArchivedChats has
                    // been called.
                    handler.postDelayed(() -> MainActivity.getInstance().updateArchiveCount(), 200L);
                    break;
                case R.id.action_chats_delete:
                    // A copy is needed because exitSelectionMode at the end of this method clears
                    // selectedChatIds before the dialog's OK button can run.
                    List chats = new ArrayList(selectedChatIds);
                    confirmDelete(chats);
                    break;
                case R.id.action_chats_delete_group:
                    if (selectedChats.size() == 0) {
                        break;
                    }
                    chat = selectedChats.get(0);
                    // Group actions use only the first selected chat. The last argument passed to
                    // handleGroupAction is 0 here, 1 for exit and 2 for leave.
                    GroupActions.handleGroupAction(MainActivity.getInstance(), chat.groupId, 0);
                    break;
                case R.id.action_chats_disable_group:
                    if (selectedChats.size() == 0) {
                        break;
                    }
                    chat = selectedChats.get(0);
                    ChatHelper.GroupInfo group = AppController.getInstance().findGroup(chat.groupId);
                    // Passes 1 when the group is currently enabled and 0 when it is not.
                    MuteActions.setGroupStatus(MainActivity.getInstance(), group.groupId, group.isEnabled ? 1 : 0, group.groupName, null);
                    break;
                case R.id.action_chats_exit_group:
                    if (selectedChats.size() == 0) {
                        break;
                    }
                    chat = selectedChats.get(0);
                    GroupActions.handleGroupAction(MainActivity.getInstance(), chat.groupId, 1);
                    break;
                case R.id.action_chats_leave_group:
                    if (selectedChats.size() == 0) {
                        break;
                    }
                    chat = selectedChats.get(0);
                    GroupActions.handleGroupAction(MainActivity.getInstance(), chat.groupId, 2);
                    break;
                case R.id.action_chats_mark_as_unread:
                    // Returns "markasunread" only when no selected chat is already unread or
                    // marked unread. In any other case the loop below changes nothing.
                    String unreadState = getActionState("markasunread");

                    for (i = 0; i < selectedChatIds.size(); i++) {
                        String key = selectedChatIds.get(i);
                        ChatHelper.Conversation conversation = AppController.getInstance().findChat(key);

                        if (unreadState.equals("markasunread")) {
                            AppController.getInstance().setChatUnread(conversation, true);
                        }
                    }
                    // The list is reloaded so that the markedUnread flags, which reloadChatList
                    // reads from prefs, reach the rows.
                    scheduleRefresh("markasunread", true, false);
                    MainActivity.getInstance().refreshIfIdle();
                    break;

                case R.id.action_chats_mute:
                    if (selectedChats.size() == 0) {
                        break;
                    }
                    // The whole selection goes to toggleMute in one call.
                    AppController.getInstance().toggleMute(selectedChats);
                    break;
                case R.id.action_chats_pin:
                    List pinList = new ArrayList();

                    for (i = 0; i < selectedChatIds.size(); ++i) {
                        String key = (selectedChatIds.get(i));
                        chat = AppController.getInstance().findChat(key);
                        if (chat == null) {
                            chat = AppController.getInstance().getOrCreateChat(key);
                        }

                        if (chat != null) {
                            boolean pinned = chat.isPinned;
                            // A key found in the static pinned list counts as pinned even when the
                            // conversation's flag is not set.
                            if (!pinned && pinnedChatIds.contains(key)) {
                                pinned = true;
                            }

                            pinList.add(new Pair(chat.key, pinned));
                        }
                    }

                    if (pinList.size() != 0) {
                        AppController.getInstance().setPinnedChats(pinList, true);
                    }
                    break;
                case R.id.action_chats_select_all:
                    // selection mode stays open after selecting all
                    finishSelection = false;
                    if (!selectionMode) {
                        break;
                    }

                    // Adds every row except the "archive" pseudo row, chats already selected and
                    // blast chats.
                    for (i = 0; i < chatItems.size(); ++i) {
                        chat = chatItems.get(i);
                        if (!chat.key.equals("archive") && !selectedChatIds.contains(chat.key) && !chat.isBlast) {
                            selectedChatIds.add(chat.key);
                            selectedChats.add(chat);
                        }
                    }

                    updateActionMenu();
                    // Pushes the list together with the enlarged selection to the adapter so the
                    // new rows show as selected.
                    updateEmptyView(chatItems);
                    break;
                case R.id.action_chats_view_contact:
                    if (selectedChats.size() == 0) {
                        break;
                    }
                    chat = selectedChats.get(0);
                    // The contact is looked up by the chat key, not by contactKey.
                    contact = AppController.getInstance().findContact(chat.key);
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.BuddyProfile, contact);
                    break;
                default:
                    break;
            }

            if (finishSelection) {
                exitSelectionMode();
            }

            return true;
        }

        // Inflates the selection menu, applies the default titles and tinted icons, and stores the
        // mode so updateActionMenu reuses it instead of starting a second one.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.chats_selection_menu, menu);
            MenuItem pinItem = menu.findItem(R.id.action_chats_pin);
            MenuItem deleteItem = menu.findItem(R.id.action_chats_delete);
            MenuItem muteItem = menu.findItem(R.id.action_chats_mute);
            MenuItem archiveItem = menu.findItem(R.id.action_chats_archive);
            MenuItem viewChatItem = menu.findItem(R.id.action_chats_view_contact);
            MenuItem markUnreadItem = menu.findItem(R.id.action_chats_mark_as_unread);
            MenuItem selectAllItem = menu.findItem(R.id.action_chats_select_all);
            LanguageManager.getLocalized("", "Pin chat");
            pinItem.setTitle("Pin chat");
            LanguageManager.getLocalized("", "Delete chat");
            deleteItem.setTitle("Delete chat");
            LanguageManager.getLocalized("", "Mute chat");
            muteItem.setTitle("Mute chat");
            LanguageManager.getLocalized("", "Archive chat");
            archiveItem.setTitle("Archive chat");
            LanguageManager.getLocalized("", "View chat");
            viewChatItem.setTitle("View chat");
            LanguageManager.getLocalized("", "Mark as unread");
            markUnreadItem.setTitle("Mark as unread");
            LanguageManager.getLocalized("", "Select all");
            selectAllItem.setTitle("Select all");
            int iconColor = Color.parseColor("#A6A6A6");
            pinItem.setIcon(getTintedIcon(R.drawable.ic_menu_push_pin_24px, iconColor));
            deleteItem.setIcon(getTintedIcon(R.drawable.ic_delete, iconColor));
            muteItem.setIcon(getTintedIcon(R.drawable.speaker, iconColor));
            archiveItem.setIcon(getTintedIcon(R.drawable.ic_archive_black_24dp, iconColor));
            actionMode = mode;
            return true;
        }

        // Also reached when the system closes the bar, for example through its close button, so
        // the selection is cleared in that case too.
        public void onDestroyActionMode(ActionMode mode) {
            exitSelectionMode();
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here, because
            // updateActionMenu edits the items directly.
            return false;
        }
    };

    public ChatsFragment()
    {
        super();
        this.contentType = ChatHelper.ScreenType.Chats;
    }

    /**
     * Null until the first onAttach.
     */
    public static ChatsFragment getInstance() {
        return instance;
    }

    public static boolean isActive() {
        // False while no instance has been attached.
        return instance != null ? instance.isCurrentlyActive() : false;
    }

    /**
     * Starts the action bar if needed, then sets each item's visibility, icon and title from
     * getActionState and shows the selection count as the bar title. For example, with two chats
     * selected and only one pinned, "pin" is returned, so the push-pin icon and "Pin chat" are
     * shown; once both are pinned, the unpin icon and "Unpin chat" are shown.
     */
    private void updateActionMenu() {
        if (actionMode == null) {
            actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
        }

        int iconColor = Color.parseColor("#A6A6A6");
        String state;
        if (actionMode != null) {
            state = this.getActionState("pin");
            MenuItem menuItem = this.actionMode.getMenu().findItem(R.id.action_chats_pin).setVisible(true);
            int iconRes;
            String title;
            if (state.equals("pin")) {
                iconRes = R.drawable.ic_menu_push_pin_24px;
            } else {
                iconRes = R.drawable.ic_menu_push_unpin_24px;
            }

            menuItem.setIcon(this.getTintedIcon(iconRes, iconColor));
            if (state.equals("pin")) {
                title = "Pin chat";
            } else {
                title = "Unpin chat";
            }

            LanguageManager.getLocalized("", title);
            menuItem.setTitle(title);
            // Delete is shown only when the selection contains no group chat.
            this.actionMode.getMenu().findItem(R.id.action_chats_delete).setVisible(!TextUtils.isEmpty(this.getActionState("delete")) && this.getActionState("delete").equals("delete")).setIcon(this.getTintedIcon(R.drawable.ic_delete, iconColor));
            state = this.getActionState("mute");
            iconRes = R.drawable.ic_mute;
            title = "Mute chat";
            LanguageManager.getLocalized("", "Mute chat");
            // Switches to the unmute icon and title only when every selected chat is muted,
            // because getActionState then returns "unmute".
            if (!TextUtils.isEmpty(this.getActionState("mute")) && !state.equals("mute")) {
                iconRes = R.drawable.ic_unmute;
                title = "Unmute chat";
                LanguageManager.getLocalized("", "Unmute chat");
            }

            this.actionMode.getMenu().findItem(R.id.action_chats_mute).setVisible(true).setIcon(this.getTintedIcon(iconRes, iconColor)).setTitle(title);
            state = this.getActionState("archive");
            // getActionState("archive") always returns "archive", so this item is always visible
            // and takes the archive icon and title.
            menuItem = this.actionMode.getMenu().findItem(R.id.action_chats_archive).setVisible(!TextUtils.isEmpty(state));
            if (state.equals("archive")) {
                iconRes = R.drawable.ic_archive_black_24dp;
            } else {
                iconRes = R.drawable.ic_unarchive_black_24dp;
            }

            menuItem.setIcon(this.getTintedIcon(iconRes, iconColor));
            if (state.equals("archive")) {
                title = "Archive chat";
            } else {
                title = "Unarchive chat";
            }

            LanguageManager.getLocalized("", title);
            menuItem.setTitle(title);
            this.actionMode.getMenu().findItem(R.id.action_chats_delete_group).setVisible(!TextUtils.isEmpty(this.getActionState("deletegroup")));
            this.actionMode.getMenu().findItem(R.id.action_chats_exit_group).setVisible(!TextUtils.isEmpty(this.getActionState("exitgroup")));
            this.actionMode.getMenu().findItem(R.id.action_chats_leave_group).setVisible(!TextUtils.isEmpty(this.getActionState("leavegroup")));
            state = this.getActionState("disablegroup");
            TextUtils.isEmpty(state);

            // The item is hidden here whatever the state; only its title is updated.
            menuItem = this.actionMode.getMenu().findItem(R.id.action_chats_disable_group).setVisible(false);
            if (state.equals("disableGroup")) {
                title = "Disable group";
            } else {
                title = "Enable group";
            }

            LanguageManager.getLocalized("", title);
            menuItem.setTitle(title);
            state = this.getActionState("view");
            // Visible for exactly one selected chat. It is titled "Group info" for a group and
            // "View contact" otherwise.
            menuItem = this.actionMode.getMenu().findItem(R.id.action_chats_view_contact).setVisible(!TextUtils.isEmpty(state));
            if (state.equals("groupinfo")) {
                title = "Group info";
            } else {
                title = "View contact";
            }

            LanguageManager.getLocalized("", title);
            menuItem.setTitle(title);
            state = this.getActionState("markasunread");
            // Visible only when none of the selected chats is unread or marked unread.
            menuItem = this.actionMode.getMenu().findItem(R.id.action_chats_mark_as_unread).setVisible(!TextUtils.isEmpty(state));
            if (!TextUtils.isEmpty(state) && state.equals("markasunread")) {
                title = "Mark as unread";
            } else {
                title = "Mark as read";
            }

            LanguageManager.getLocalized("", title);
            menuItem.setTitle(title);
            // Visible while fewer chats are selected than there are rows in chatItems.
            this.actionMode.getMenu().findItem(R.id.action_chats_select_all).setVisible(!TextUtils.isEmpty(this.getActionState("selectall")));
            this.actionMode.setTitle(LanguageManager.formatString("", "%s ", "" + this.selectedChatIds.size()));
        }

        // Deselecting the last chat closes the bar and leaves selection mode.
        if (this.selectedChatIds.size() == 0) {
            this.selectionMode = false;
            this.exitSelectionMode();
        }

    }

    private void hideUpdatedPolicy(View view) {
        updatedPolicyHolder.setVisibility(View.GONE);
    }

    /**
     * Deletes by each conversation's contactKey. Keys that no longer resolve to a conversation are
     * skipped.
     */
    private void deleteSelectedChats(final List list, final DialogInterface dialog, final int which) {
        for (int i = 0; i < list.size(); ++i) {
            String key = (String) list.get(i);
            ChatHelper.Conversation conversation = AppController.getInstance().findChat(key);
            if (conversation != null) {
                deleteChatByContact(conversation.contactKey);
            }
        }
    }

    private void onDeleteCancel(final DialogInterface dialog, final int which)
    {
        dismissDialog();
    }

    /**
     * True while no pagination request has been counted, or once paginationEnded is set.
     */
    private boolean canLoadMore() {
        return this.pendingPaginationCount == 0 || this.paginationEnded;
    }

    private void scrollToCurrentPosition() {
        // The position saved by saveScrollPosition under this screen type. A value of -1 is
        // ignored.
        int position = AppController.getInstance().getStoredInt(this.contentType);
        if (position != -1) {
            chatsRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Rebuilds chatItems in this order: fetch the list, count the unread chats, drop archived
     * rows, sort newest first, move pinned chats to the top, then append the archive pseudo row.
     * The order matters: sorting before pinning keeps the unpinned rows newest first below the
     * pinned block.
     */
    private void reloadChatList() {
        chatItems.clear();
        this.visibleChatKeys.clear();
        System.currentTimeMillis();
        List<ChatHelper.Conversation> chats = AppController.getInstance().getChatList(true);
        if(chats.size() != 0) {
            chatItems.addAll(chats);
            HashMap<String, Long> archivedCount = AppController.getInstance().loadArchivedChats();
            int count = 0;

            for(ChatHelper.Conversation chat : chatItems) {
                // The "mark as unread" flag is stored per chat under "mau" followed by the chat
                // key.
                chat.markedUnread = AppPrefs.getBooleanPref("mau" + chat.key, false);
                // A chat that is unread or marked unread counts unless its key is in the archive
                // map. Such an archived unread chat also skips the visibleChatKeys entry below
                // because of the continue.
                if (chat.unreadCount > 0 || chat.markedUnread) {
                    if(archivedCount.size() > 0 && archivedCount.containsKey(chat.key)) {
                        continue;
                    }
                    count++;
                }
                if(chat.isGroup) {
                    visibleChatKeys.add("g" + chat.groupId);
                }
                else {
                    visibleChatKeys.add("c" + chat.contactKey);
                }
            }

            // Written only when the fetched list is non-empty; for an empty list the previously
            // stored count remains.
            AppPrefs.putGlobalInt("UNREAD_CHAT_HISTORY_COUNT", count);
        }

        chatItems.size();
        MainActivity.getInstance().refreshIfIdle();
        System.currentTimeMillis();
        if(archivedChatTimes.size() == 0 ) {
            archivedChatTimes = AppController.getInstance().loadArchivedChats();
        }

        if(archivedChatTimes.size() != 0) {
            // For each archived key, removes the last matching row and marks that conversation
            // archived. The break limits removal to one row per key.
            for (Map.Entry<String, Long> entry : archivedChatTimes.entrySet()) {
                for (int i = chatItems.size() - 1; i >= 0; i--) {
                    ChatHelper.Conversation chatItem = chatItems.get(i);
                    if (entry.getKey().equals(chatItem.key)) {
                        chatItems.remove(i);
                        chatItem.isArchived = true;
                        break;
                    }
                }
            }
        }

        if(chatItems.size() != 0) {
            System.currentTimeMillis();
            Collections.sort(chatItems, new ChatsFragment.ChatComparator());
            System.currentTimeMillis();
        }

        if(pinnedChatIds.size() == 0) {
            pinnedChatIds = AppController.getInstance().loadPinnedChats();
        }
        // Moves the key at pinnedChatIds index i to row i, or appends it when the list is shorter.
        // For example, with pins [x,y] and rows [a,x,b,y], step 0 gives [x,a,b,y] and step 1 gives
        // [x,y,a,b]. A pinned key with no row in the list gets a conversation from getOrCreateChat
        // and is placed the same way.
        for (int i = 0; i < pinnedChatIds.size(); i++) {
            String chatId = pinnedChatIds.get(i);
            boolean added = false;
            ChatHelper.Conversation chat;
            for (int j = chatItems.size() - 1; j >= 0; j--) {
                chat = chatItems.get(j);
                if (chatId.equals(chat.key)) {
                    chatItems.remove(j);
                    chat.isPinned = true;
                    added = true;
                    if(chatItems.size() == 0 || chatItems.size() <= i) {
                        chatItems.add(chat);
                    }
                    else {
                        chatItems.add(i, chat);
                    }
                    break;
                }
            }

            if (!added) {
                if ((chat = AppController.getInstance().getOrCreateChat(chatId)) != null) {
                    chat.isPinned = true;
                    if(chatItems.size() == 0 || chatItems.size() <= i) {
                        chatItems.add(chat);
                    }
                    else {
                        chatItems.add(i, chat);
                    }
                }
            }
        }
        // pseudo row that opens the archived chats
        if(archivedChatTimes.size() != 0) {
            // The key "archive" marks this row. The click handlers, select all and the selection
            // logic all test for it.
            ChatHelper.Conversation chatItem = new ChatHelper.Conversation();
            chatItem.key = "archive";
            // The count shown is the number of entries in the archive map, not the number of rows
            // removed above.
            chatItem.displayName = LanguageManager.formatString("", "Archive(%s)", archivedChatTimes.size() + "");
            chatItems.add(chatItem);
        }
    }

    private void clearSelection() {
        selectedChatIds.clear();
        selectedChats.clear();
        // The adapter is created lazily in refreshChats, so it may still be null here.
        if (chatsAdapter != null) {
            chatsAdapter.clearSelection();
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager == null) {
            return;
        }
        // Saved under contentType, and restored by scrollToCurrentPosition on every refreshChats
        // call.
        int position = this.layoutManager.findFirstVisibleItemPosition();
        AppController.getInstance().saveIntState(this.contentType, position);
    }

    private void setupListeners() {
        // A tap in selection mode toggles a real chat. Outside selection mode, a tap on the
        // archive row opens the archived chats, and a tap on any other row does nothing in this
        // handler. A long press shows contact options for a blast chat and starts selection mode
        // for any other chat, except the archive row, which it ignores.
        chatsRecyclerView.addOnItemTouchListener(new ItemTouchListener(MainActivity.getInstance(), chatsRecyclerView, new ItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChatHelper.Conversation chat = chatsAdapter.getItem(position);
                if (chat == null) {
                    return;
                }
                if (selectionMode) {
                    if (!chat.key.equals("archive")) {
                        toggleSelection(chat);
                    }
                } else if (chat.key.equals("archive")) {
                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ArchivedChats);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ChatHelper.Conversation chat = chatsAdapter.getItem(position);
                if (chat == null) {
                    return;
                }
                if (chat.key.equals("archive")) {
                    return;
                }
                if (chat.isBlast) {
                    // For blast chats the display name is treated as a phone number to build the
                    // contact.
                    ChatHelper.Contact contact = ChatHelper.Contact.fromNumber(chat.displayName);
                    GroupActions.showContactOptions(MainActivity.getInstance(), false, false, contact.mobileNo);
                } else {
                    selectionMode = true;
                    toggleSelection(chat);
                    if (actionMode == null) {
                        actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
                    }
                }
            }
        }));
        closePolicyButton.setOnClickListener(view -> hideUpdatedPolicy(view));
    }

    /**
     * Blast chats are refused with a toast. Any other chat is added to or removed from both
     * selection lists. updateActionMenu runs before the adapter update, so deselecting the last
     * chat first exits selection mode and then marks the row as not selected.
     */
    private void toggleSelection(ChatHelper.Conversation chat) {
        if (chat.isBlast) {
            LanguageManager.getLocalized("", "This is blast group, unable to do action");
            ToastHelper.showToastWithDuration("This is blast group, unable to do action", -1);
            return;
        }

        boolean containsId = false;
        if (selectedChatIds.contains(chat.key)) {
            selectedChatIds.remove(chat.key);
            selectedChats.remove(chat);
        } else {
            selectedChatIds.add(chat.key);
            selectedChats.add(chat);
            containsId = true;
        }

        updateActionMenu();
        if (chatsAdapter != null) {
            chatsAdapter.setSelected(chat.key, containsId, true);
        }
    }

    private static void setInstance(ChatsFragment fragment) {
        instance = fragment;
    }

    /**
     * Returns a non-empty action code when the related menu item applies to the current selection,
     * and an empty string when it should be hidden. Some actions return a variant instead of the
     * name asked for, such as "unpin", "unmute", "groupinfo" or "enablegroup".
     */
    private String getActionState(String action) {
        switch (action) {
            case "selectall":
                return chatItems.size() != selectedChats.size() ? action : "";
            case "exitgroup":
            case "deletegroup":
            case "disablegroup":
            case "leavegroup":
                // Group actions need exactly one selected group chat. The user is owner when the
                // group's mobileNo is the user's own number; otherwise the role comes from the SDK
                // member entry for the user, defaulting to participant when no entry matches. If
                // the SDK returns no member list, role stays null and every group action returns
                // "".
                if (this.selectedChats.size() == 1) {
                    ChatHelper.Conversation chat = this.selectedChats.get(0);

                    if (chat.isGroup) {
                        ChatHelper.GroupInfo group = AppController.getInstance().findGroup(chat.groupId);
                        MOCA_GROUP_ROLE role = null;

                        if (MainActivity.isOwnUser(group.mobileNo)) {
                            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
                        } else {
                            List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(group.groupId);
                            if (contacts != null) {
                                boolean found = false;
                                Iterator<MOCA_GROUP_CONTACT> iterator = contacts.iterator();

                                while(iterator.hasNext()) {
                                    MOCA_GROUP_CONTACT contact = iterator.next();
                                    if (MainActivity.isOwnUser(contact.mobileNo)) {
                                        role = contact.role;
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
                                }
                            }
                        }

                        // Only owners get delete and the enable/disable state. Only participants
                        // get exit, and leave additionally needs CallHelper.hasMobileContact to be
                        // true for the group.
                        if (action.equals("deletegroup") && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
                            return action;
                        }

                        if (action.equals("disablegroup") && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
                            return !group.isEnabled ? "disablegroup" : "enablegroup";
                        }

                        if (action.equals("exitgroup") && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
                            return action;
                        }

                        if (action.equals("leavegroup") && role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT && CallHelper.hasMobileContact(group.groupId)) {
                            return action;
                        }
                    }
                }

                return "";
            case "delete":
                // Any group chat in the selection hides delete.
                for (int i = 0; i < selectedChats.size(); i++) {
                    if (selectedChats.get(i).isGroup) {
                        return "";
                    }
                }
                return action;
            case "archive":
                return "archive";
            case "pin":
                // Returns "pin" when at least one selected chat is not pinned. An empty or fully
                // pinned selection returns "unpin".
                for (int i = 0; i < selectedChats.size(); i++) {
                    if (!selectedChats.get(i).isPinned) {
                        return action;
                    }
                }
                return "unpin";
            case "mute":
                // Returns "mute" when at least one selected chat is not muted, "unmute" when all
                // are muted, and "" for an empty selection.
                if (selectedChats.size() != 0) {
                    String muteState = "unmute";
                    for (int i = 0; i < selectedChats.size(); i++) {
                        if (!selectedChats.get(i).isMuted) {
                            muteState = "mute";
                        }
                    }
                    return muteState;
                }
                return "";
            case "view":
                if (selectedChats.size() == 1) {
                    if (selectedChats.get(0).isGroup) {
                        return "groupinfo";
                    }
                    return "viewcontact";
                }
                return "";
            case "markasunread":
                // For example, a selection of two read chats returns "markasunread", but a single
                // chat with unreadCount 3 makes the result "".
                for (int i = 0; i < selectedChats.size(); i++) {
                    ChatHelper.Conversation conversation = selectedChats.get(i);
                    if (conversation.unreadCount > 0 || conversation.markedUnread) {
                        action = "";
                        break;
                    }
                }
                return action;
            default:
                return "";
        }
    }

    /**
     * Asks before deleting. The message reads "delete this N chats" when more than one chat is
     * selected. OK deletes the captured ids, and Cancel dismisses the dialog. The dialog is kept
     * in confirmDialog so onPause can dismiss it. Nothing is shown when the fragment is detached.
     */
    private void confirmDelete(List<String> chatIds) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean isMultiple = chatIds.size() > 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        String text = isMultiple ? "delete this " + chatIds.size() + " chats" : "delete this chat";
        builder.setTitle("Delete chat");
        builder.setMessage(LanguageManager.formatString("W256", "Are you sure want to %s?", text));
        LanguageManager.getLocalized("D27", "OK");
        builder.setPositiveButton("OK", (dialog, which) -> deleteSelectedChats(chatIds, dialog, which));
        LanguageManager.getLocalized("V50", "Cancel");
        builder.setNegativeButton("Cancel", (dialog, which) -> onDeleteCancel(dialog, which));
        confirmDialog = builder.create();
        confirmDialog.show();

        // Runs after show, so the tint is applied to the window of the dialog already on screen.
        ThemeManager.getInstance().tintWindow(confirmDialog.getWindow());
    }

    private void updateEmptyView(List<ChatHelper.Conversation> chats) {
        // setChats also receives the search state and the selection, and returns the number of
        // rows it shows. That count selects one of three cases: a no-match message during a
        // non-empty search, "There are no chats", or the hint text.
        int shownCount = chatsAdapter.setChats(chats, searchActive, searchQuery, selectedChatIds);
        if (searchActive && shownCount == 0 && !searchQuery.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
            noResultsView.setText(LanguageManager.formatString("", "No results found for '%s'", searchQuery));
            moreOptInfoView.setVisibility(View.GONE);
        } else {

            if (shownCount == 0) {
                noResultsView.setVisibility(View.VISIBLE);
                LanguageManager.getLocalized("V396", "There are no chats");
                noResultsView.setText("There are no chats");
            } else {
                noResultsView.setVisibility(View.GONE);
            }
            moreOptInfoView.setVisibility(shownCount != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On the first call, creates the adapter, the layout manager and a single divider decoration,
     * since all three sit inside the null check. It then restores the scroll position, stops if
     * refresh is paused, and records lastRefreshTime, which scheduleRefresh uses for throttling.
     */
    private void refreshChats(String reason, boolean reloadList) {
        if (this.chatsRecyclerView == null) {
            return;
        }
        if (this.chatsAdapter == null) {
            this.chatsAdapter = new ChatListAdapter();
            this.layoutManager = new LinearLayoutManager(MainActivity.getInstance(), RecyclerView.VERTICAL, false);
            chatsRecyclerView.addItemDecoration(new DividerItemDecoration(this.chatsRecyclerView.getContext(), RecyclerView.VERTICAL));
            chatsRecyclerView.setLayoutManager(this.layoutManager);
            chatsRecyclerView.setAdapter(this.chatsAdapter);
        }

        this.scrollToCurrentPosition();
        if (this.refreshPaused) {
            return;
        }
        this.refreshTask.lastRefreshTime = System.currentTimeMillis();
        if (reloadList) {
            this.reloadChatList();
        }
        this.updateEmptyView(this.chatItems);
    }

    private void deleteChatByContact(String contactNo) {
        // Deletes the contact's messages through the SDK. On success a pinned chat is passed to
        // setChatPinned with true; any other status shows a toast.
        MOCA_STATUS_CODE status = Moca.instance().deleteMessageByContactNo(contactNo, false);
        if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (pinnedChatIds.contains(contactNo)) {
                AppController.getInstance().setChatPinned(true, contactNo);
            }
            MainActivity.getInstance().refreshIfIdle();
        }
        else {
            LanguageManager.getLocalized("T90", "Unable to process.");
            ToastHelper.showToastWithDuration("Unable to process.", -1);
        }
    }

    private void dismissDialog() {
        // Safe to call with no dialog open, and always drops the reference to it.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    private Drawable getTintedIcon(int drawableRes, int color) {
        return ImageUtils.getTintedDrawable(drawableRes, -1, color);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chats_recyclerview_fragment, container, false);
        RelativeLayout rootLayout = rootView.findViewById(R.id.chatsfRlRoot);
        updateAvailHolder = rootView.findViewById(R.id.chatsfRlUpdateAvailHolder);
        TextView updateAvailText = rootView.findViewById(R.id.chatsfTvUpdateAvail);
        TextView laterUpdateButton = rootView.findViewById(R.id.chatsfTvLaterUpdate);
        TextView downloadUpdateButton = rootView.findViewById(R.id.chatsfTvDownloadUpdate);
        ImageView closeUpdateAvailButton = rootView.findViewById(R.id.chatsfIvCloseUpdateAvail);
        updatedPolicyHolder = rootView.findViewById(R.id.chatsfRlUpdatedPolicyHolder);
        updatedPolicyText = rootView.findViewById(R.id.chatsfTvUpdatedPolicy);
        updatedPolicyIcon = rootView.findViewById(R.id.chatsfIvUpdatedPolicy);
        closePolicyButton = rootView.findViewById(R.id.chatsfIvClosePolicyHolder);
        chatsRecyclerView = rootView.findViewById(R.id.chatsfRvChatHistories);
        noResultsView = rootView.findViewById(R.id.chatsfTvNoResultsFound);
        moreOptInfoView = rootView.findViewById(R.id.chatsfTvMoreOptInfo);
        LanguageManager.getLocalized("V247", "Tap and hold on a chat for more options");
        moreOptInfoView.setText("Tap and hold on a chat for more options");
        noResultsView.setTextColor(MainActivity.getDisplayNameColor());
        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
        noResultsView.setVisibility(View.GONE);
        moreOptInfoView.setVisibility(View.GONE);

        String format = LanguageManager.formatString("", "We're updating our terms and privacy policy. Tap to review", AppUtils.todayDateString(), MainActivity.getAppName());
        SpannableStringBuilder spannableText = new SpannableStringBuilder(format);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MainActivity.getInstance().showScreen(ChatHelper.ScreenType.UpdatedPolicy);
            }
        };

        // The span covers characters 45 to 58, so the text must be at least 58 characters long or
        // setSpan throws. In the English text, "We're updating our terms and privacy policy. " is
        // 45 characters long, so 45..58 covers exactly "Tap to review".
        spannableText.setSpan(clickableSpan, 45, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spannableText.setSpan(boldSpan, 45, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        updatedPolicyIcon.setColorFilter(MainActivity.getDisplayNameColor());
        closePolicyButton.setColorFilter(MainActivity.getDisplayNameColor());
        updatedPolicyText.setText(spannableText, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        updatedPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        updatedPolicyText.setTextColor(MainActivity.getDisplayNameColor());
        updatedPolicyText.setLinkTextColor(MainActivity.getDisplayNameColor());
        updatedPolicyHolder.setVisibility(View.GONE);
        setUpdateAvailVisible(false);
        setupListeners();

        return rootView;
    }

    /**
     * Returns true when an open action bar was closed, meaning the back press was consumed.
     */
    public boolean handleBackPressed() {
        if (this.actionMode != null) {
            this.exitSelectionMode();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each request gets a fresh id from "ui2_" plus the current milliseconds and asks for 10
     * "recent" items from offset 0. Once the first request is counted, later calls schedule a
     * refresh instead.
     */
    public void loadNextPage() {
        if (this.canLoadMore()) {
            ++pendingPaginationCount;
            requestId = "ui2_" + System.currentTimeMillis();

            Moca.instance().requestPaginationData(requestId, 0, 10, "recent", "");
        } else {
            this.scheduleRefresh("onStart", true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.handler.removeCallbacks(this.refreshTask);
        this.refreshPaused = false;
        GroupActions.dismissActionDialog();
        GroupActions.dismissProgressDialog();
        this.saveScrollPosition();
        MuteActions.dismiss();
        MainActivity.getInstance().releaseMediaHelper();
        this.exitSelectionMode();
        this.dismissDialog();
        AppController.getInstance().dismissMuteDialog();
    }

    public void onPaginationDone(String id, String arg2, String arg3, int arg4) {
        // Only a matching id is cleared, so a late result for an older request does not clear a
        // newer id.
        if (requestId.equals(id)) {
            requestId = "";
        }
    }

    public void setUpdateAvailVisible(boolean visible)
    {
        this.updateAvailHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        FcmMessage message = MainActivity.getInstance().getNotificationHandler();
        if (message != null && !TextUtils.isEmpty(message.getFrom()) && message.getUnreadCount() == 1) {
            this.refreshPaused = true;
        } else {
            loadNextPage();
        }
    }

    public void refreshChatList() {
        this.scheduleRefresh("update", true, false);
    }

    public void onChatUpdate(String groupId, String contactNo, String msgType) {
        onContactUpdate(groupId, contactNo, msgType, null);
    }

    /**
     * New messages and new history always schedule a refresh. Any other type is ignored unless its
     * chat is in visibleChatKeys. Picture, info and typing updates redraw a single row and return.
     * An "ftstatus" update with an attachment name updates the row and still reaches the refresh
     * at the end, so msgObj must be non-null for "ftstatus"; onChatUpdate passes null.
     */
    public void onContactUpdate(String groupId, String contactNo, String msgType, ChatHelper.ChatMessage msgObj) {
        if (!msgType.equals("newhistory") && !msgType.equals("newmsg")) {
            if (!visibleChatKeys.contains("g" + groupId) && !visibleChatKeys.contains("c" + contactNo)) {
                return;
            }
            switch (msgType) {
                case "grouppicchange":
                case "info":
                case "picreceive":
                case "typingnotify":
                    chatsAdapter.refreshChatRow(groupId, contactNo, msgType, chatsRecyclerView);
                    return;
                case "ftstatus":
                    if (!TextUtils.isEmpty(msgObj.attachment.name)) {
                        chatsAdapter.onMessageUpdated(groupId, contactNo, msgObj, msgType, chatsRecyclerView);
                        break;
                    }
                    this.scheduleRefresh("update=>" + msgType, true, false);
                    break;
                default:
                    break;
            }
        }
        this.scheduleRefresh("updateByContact", true, false);
    }

    /**
     * Debounces refreshes by keeping at most one RefreshTask posted. Its first call only clears
     * skipNextRefresh. Later calls cancel a posted task when pendingRefresh is set. reloadList
     * always takes the latest caller's value.
     */
    public void scheduleRefresh(String reason, boolean forceReloadList, boolean force) {
        if (this.chatsRecyclerView == null) {
            return;
        }

        boolean cancelledPending = false;
        long delay = 2000L;

        if (refreshTask.skipNextRefresh) {
            refreshTask.skipNextRefresh = false;
        }
        else if (refreshTask.pendingRefresh) {
            handler.removeCallbacks(refreshTask);
            refreshTask.pendingRefresh = false;
            cancelledPending = true;
        }

        refreshTask.reloadList = forceReloadList;
        // For example, with lastRefreshTime -1 the elapsed time is huge, so the delay is 250 ms.
        // If the last refresh ran 1000 ms ago and nothing was cancelled, the delay is 2000 ms.
        long elapsed = System.currentTimeMillis();
        elapsed -= refreshTask.lastRefreshTime;
        // refreshes shortly after the last one are delayed longer
        if (!cancelledPending && elapsed <= 3000L) {
            delay = 2000L;
        } else {
            delay = 250L;
            // The reason is recorded only on the short-delay path.
            refreshTask.reason = reason;
        }

        // Removing before posting leaves exactly one pending run.
        this.handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, delay);
    }

    public void exitSelectionMode() {
        // Acts only while a bar exists, so repeated calls do nothing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            clearSelection();
            selectionMode = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The instance is published before super.onAttach runs.
        setInstance(this);
        super.onAttach(context);
    }

    public void setSearch(boolean active, String query) {
        searchActive = active;
        searchQuery = query;
        // Setting pendingRefresh makes scheduleRefresh take the cancel path, which selects the 250
        // ms delay unless skipNextRefresh is still set.
        refreshTask.pendingRefresh = true;
        scheduleRefresh("doSearch", true, false);
    }

    /**
     * Orders chats newest first by lastTime. Long.compare avoids the overflow that
     * subtracting two longs could cause.
     */
    private static class ChatComparator implements Comparator<ChatHelper.Conversation> {

        @Override
        public int compare(ChatHelper.Conversation first, ChatHelper.Conversation second) {
            return Long.compare(second.lastTime, first.lastTime);
        }

    }

    /**
     * Holds the arguments for the next refreshChats call. scheduleRefresh writes them before
     * posting, so the values read at run time are the latest ones.
     */
    private class RefreshTask implements Runnable {

        private boolean reloadList;
        /**
         * Starts as true, so the first scheduleRefresh call skips the cancel-pending check.
         */
        private boolean skipNextRefresh = true;
        private boolean pendingRefresh = false;
        private String reason = "";
        /**
         * Stays -1 until refreshChats first runs and stamps the current time.
         */
        private long lastRefreshTime = -1L;
        @Override
        public void run() {
            refreshChats(reason, reloadList);
        }
    }
}
