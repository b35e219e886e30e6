/*
 * Shows a list of chat messages copied from AppController's recent messages. A tap opens the chat
 * at that message, and a long press starts a contextual selection mode whose bar offers unstar,
 * forward and delete. refreshMessages creates the adapter on first use, can reload the backing
 * list, passes it to the adapter with the current search state and toggles the no-results and
 * empty-list labels. Selection lives in the adapter's selected ids, and getSelectedMessages maps
 * those ids back to entries in starredMessages, so the two must stay in step. Deletion takes two
 * steps: showDeleteConfirmDialog snapshots the selection into messagesToDelete, and the dialog
 * buttons then delete or discard that snapshot.
 */
package com.pelvino.triton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.ItemTouchListener;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class StarredMessagesFragment extends BaseChatFragment {

    private RecyclerView messageList;
    private TextView noResultsText;
    private TextView emptyListText;
    private RelativeLayout rootLayout;
    /**
     * Created with the adapter in refreshMessages and null until the first refresh;
     * toggleSelection reads its visible range.
     */
    private LinearLayoutManager layoutManager = null;
    /**
     * A no-argument Handler is bound to the looper of the thread that creates the fragment, so the
     * delayed adapter refresh posted in refreshMessages runs there.
     */
    private Handler handler = new Handler();
    private MessageAdapter adapter = null;
    /**
     * Backing list for the adapter. loadStarredMessages clears and refills it in place, so the
     * same list object is passed to setData on every refresh.
     */
    private List<ChatHelper.ChatMessage> starredMessages = new ArrayList<>();
    /**
     * Non-null only while the contextual bar exists; clearSelection sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * While true, taps toggle selection instead of opening chats, and further long presses are
     * ignored.
     */
    private boolean inSelectionMode = false;
    private Dialog deleteDialog = null;
    /**
     * Snapshot of the selection taken when the delete dialog opens, then used or cleared by the
     * dialog buttons.
     */
    private ArrayList<ChatHelper.ChatMessage> messagesToDelete = new ArrayList<>();
    private PopupMenu2 popupMenu = null;
    private List<PopupMenu2.MenuItem2> popupItems = new ArrayList<>();
    /**
     * Set by setSearchQuery and passed to the adapter on each refresh together with searchQuery.
     */
    private boolean isSearching = false;
    private String searchQuery = "";

    /**
     * Set in onAttach and read by isShowing and getInstance.
     */
    private static StarredMessagesFragment instance = null;


    public StarredMessagesFragment() {
        // contentType comes from BaseChatFragment; its ordinal is passed to
        // ToastHelper.showToastWithDuration in the failure toasts below.
        this.contentType = ChatHelper.ScreenType.StarMessages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and installs the touch listener here; the adapter and layout manager
        // are created later by refreshMessages, which onResume calls.
        View view = inflater.inflate(R.layout.starred_messages_fragment, container, false);

        rootLayout = (RelativeLayout) view.findViewById(R.id.smfRlRoot);
        messageList = (RecyclerView) view.findViewById(R.id.smfRvStarMsgs);
        noResultsText = (TextView) view.findViewById(R.id.smfTvNoResultsFound);
        emptyListText = (TextView) view.findViewById(R.id.smfTvEmptyListMsg);

        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
        messageList.setBackgroundColor(MainActivity.getThemeColorAccent());

        messageList.addOnItemTouchListener(new ItemTouchListener(MainActivity.getInstance(), messageList, new ItemTouchListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // A negative position means the touch did not land on a row.
                if (position < 0) {
                    return;
                }

                ChatHelper.ChatMessage msg = adapter.getMessage(position);

                if (inSelectionMode == true) {

                    // Flips the row: a selected id is deselected and an unselected one is
                    // selected.
                    toggleSelection(adapter.getSelectedIds().contains(msg.id) ? false : true, position);
                }
                else {

                    // Taps are ignored while the popup menu is open.
                    if (popupMenu != null && popupMenu.isShowing()) {
                        return;
                    }

                    //open starred chat screen
                    if (msg.isGroup) {
                        // Group messages use a key built from the group id, and other messages use
                        // resolveChatKey with the sender number and group id; both open the chat
                        // scrolled to this message's id.
                        String groupKey = AppController.toGroupKey(msg.groupId);
                        MainActivity.getInstance().openChatWithMessage(groupKey, msg.id);
                    }
                    else {
                        MainActivity.getInstance().openChatWithMessage(AppController.getInstance().resolveChatKey(msg.senderNumber, msg.groupId), msg.id);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                ChatHelper.ChatMessage msg = adapter.getMessage(position);

                // Nothing happens for a missing row, a notice, or a second long press while
                // selection is already active.
                if (msg == null || msg.isNotice() || inSelectionMode) {
                    return;
                }

                // Starts a fresh delete snapshot and collapses the search view before entering
                // selection mode.
                messagesToDelete = new java.util.ArrayList<>();
                MainActivity.getInstance().collapseSearchView();

                inSelectionMode = true;

                // The action mode is started only when none exists yet.
                if (actionMode == null) {
                    actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
                }

                toggleSelection(true, position);
            }
        }));

        return view;
    }

    /**
     * Refreshes the starred messages list.
     * If there are new messages to be loaded, set reload flag to true.
     */
    public void refreshMessages(boolean reload) {

        // The first call creates the adapter, a vertical non-reversed layout manager and a default
        // item animator; later calls reuse them.
        if(adapter == null) {

            adapter = new MessageAdapter(getActivity());
            layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
            messageList.setLayoutManager(layoutManager);
            messageList.setItemAnimator(new DefaultItemAnimator());
            messageList.setAdapter(adapter);
        }

        // With reload false, as from setSearchQuery, the current list is reused and only the
        // filter changes.
        if(reload) {

            loadStarredMessages();
        }

        // The value setData returns is treated as the number of rows that match the search.
        int matchCount = adapter.setData(starredMessages, null, this.isSearching, this.searchQuery, true, "starred");

        // The no-results label needs all three conditions: searching, zero matches and a non-empty
        // query. Otherwise the empty-list label shows exactly when the backing list has no items,
        // whatever the search state.
        if (this.isSearching == true && matchCount == 0 && this.searchQuery.isEmpty() == false) {

            noResultsText.setVisibility(View.VISIBLE);
            noResultsText.setText(LanguageManager.formatString("", "No results found for '%s'", this.searchQuery));
            emptyListText.setVisibility(View.GONE);
        }
        else {

            noResultsText.setVisibility(View.GONE);

            if (starredMessages.size() == 0) {

                emptyListText.setVisibility(View.VISIBLE);
            }
            else {

                emptyListText.setVisibility(View.GONE);
            }
        }

        // notifyDataSetChanged runs 250 ms later on the handler's thread, not right away.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                refreshAdapter();
            }
        }, 250);

        // An empty list makes the activity rebuild its options menu, which runs
        // onPrepareOptionsMenu again.
        if (starredMessages.size() == 0) {

            MainActivity.getInstance().invalidateOptionsMenu();
        }
    }

    private void refreshAdapter() {

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Search is made visible and titled only when the list has items; with an empty list this
        // method leaves the menu as it is.
        if (starredMessages.size() > 0) {

            MenuItem searchItem = menu.findItem(R.id.action_search);
            LanguageManager.getLocalized("D306", "Search");
            searchItem.setTitle("Search");
            menu.findItem(R.id.action_search).setVisible(true);
        }
    }

    /**
     * Sets the row at position to the check state, then rebuilds the action bar from the resulting
     * selection, or ends selection mode when nothing is left selected.
     */
    private void toggleSelection(boolean check, int position) {

        final ChatHelper.ChatMessage msg = adapter.getMessage(position);

        // Error, Info and None rows are never selected, but the action bar update after the switch
        // still runs for them.
        switch (msg.type) {

            case Error:
            case Info:
            case None:
                //nothing to select
                break;

            default:

                // Rows whose status is Sending are skipped.
                if (msg.status != ChatHelper.MessageStatus.Sending) {

                    // A ClubbedFt row groups other messages, so its own id and each id in
                    // msg.messages get the same state.
                    if (msg.type == ChatHelper.MessageType.ClubbedFt) {

                        adapter.setSelected(msg.id, check, true, false);

                        for (ChatHelper.ChatMessage clubbedMsg : msg.messages) {

                            adapter.setSelected(clubbedMsg.id, check, true, false);
                        }
                    }
                    else {

                        adapter.setSelected(msg.id, check, true, false);
                    }

                    // This keeps the touched row in view. Example: start 10, end 15, position 17
                    // gives itemCount 5, and (17 + 1) - 5 = 13 is passed to smoothScrollToPosition.
                    int visibleItemStart = layoutManager.findFirstVisibleItemPosition();
                    int visibleItemEnd = layoutManager.findLastVisibleItemPosition();

                    // A row above the first visible one is scrolled to directly.
                    if (position < visibleItemStart) {

                        messageList.smoothScrollToPosition(position);
                    }

                    if (position >= visibleItemEnd ) {

                        int itemCount = visibleItemEnd - visibleItemStart;
                        messageList.smoothScrollToPosition((position + 1) - itemCount);
                    }
                }
                        break;

        }

        ArrayList<ChatHelper.ChatMessage> selectedMessages = getSelectedMessages();

        // A non-empty selection makes sure an action mode exists, shows only delete, unstar and
        // forward, and sets a title such as 3 selected.
        if (selectedMessages != null && selectedMessages.size() != 0) {

            if (actionMode == null) {

                actionMode = MainActivity.getInstance().startActionMode(actionModeCallback);
            }

            if (actionMode != null) {

                final Menu mainMenu = actionMode.getMenu();

                mainMenu.findItem(R.id.action_delete).setVisible(true);
                mainMenu.findItem(R.id.action_star).setVisible(false);
                mainMenu.findItem(R.id.action_unstar).setVisible(true);
                mainMenu.findItem(R.id.action_forward).setVisible(true);
                mainMenu.findItem(R.id.action_copy).setVisible(false);
                mainMenu.findItem(R.id.action_edit).setVisible(false);
                mainMenu.findItem(R.id.action_review).setVisible(false);
                mainMenu.findItem(R.id.action_ft_share).setVisible(false);
                mainMenu.findItem(R.id.action_reply).setVisible(false);
                actionMode.setTitle(LanguageManager.formatString("", "%s selected", "" + selectedMessages.size()));
            }
        }
        else {

            // An empty selection ends selection mode through clearSelection.
            clearSelection();
        }
    }

    private void loadStarredMessages() {

        // Copies every message returned by getRecentMessages, calling prepareForDisplay on each,
        // then sorts the copy with ChatHelper's ascending order.
        List<ChatHelper.ChatMessage> messages = AppController.getInstance().getRecentMessages();
        starredMessages.clear();

        for(int i = 0; i < messages.size(); i++) {

            ChatHelper.ChatMessage message = messages.get(i);
            message.prepareForDisplay();
            starredMessages.add(message);
        }

        ChatHelper.sortMessagesAscending(starredMessages);
    }

    private static void setInstance(StarredMessagesFragment fragment) {
        instance = fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from AppController, so changes made while the fragment was
        // away show up.
        refreshMessages(true);
    }

    @Override
    public void onPause() {
        // Closes any popup and clears GroupActions before the base pause runs.
        showPopupMenu(false, null);
        clearPendingState(-1);
        super.onPause();
    }

    public void clearSelection() {

        //deselect all...
        if (actionMode != null) {

            if(adapter != null) {

                adapter.clearSelection();
            }

            actionMode.finish();
            actionMode = null;
            inSelectionMode = false;
        }
    }

    /**
     * One callback serves both the long-press start and the start inside toggleSelection.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false reports that the menu was not changed here; toggleSelection changes
            // item visibility directly on the mode's menu.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Inflates the shared contextual menu, titles unstar, forward and delete, tints their
            // icons with one fixed color, and hides copy, edit, review, share, reply and info.
            mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);

            MenuItem itemUnstar = menu.findItem(R.id.action_unstar);
            MenuItem itemForward = menu.findItem(R.id.action_forward);
            MenuItem itemDelete = menu.findItem(R.id.action_delete);

            LanguageManager.getLocalized("", "Unstar");
            itemUnstar.setTitle("Unstar");
            LanguageManager.getLocalized("D161", "Forward");
            itemForward.setTitle("Forward");
            LanguageManager.getLocalized("D203", "Delete");
            itemDelete.setTitle("Delete");

            int c = Color.parseColor("#A6A6A6");

            itemUnstar.getIcon().setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
            itemForward.getIcon().setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
            itemDelete.getIcon().setColorFilter(c, PorterDuff.Mode.SRC_ATOP);

            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_review).setVisible(false);
            menu.findItem(R.id.action_ft_share).setVisible(false);
            menu.findItem(R.id.action_reply).setVisible(false);
            menu.findItem(R.id.action_info).setVisible(false);
            actionMode = mode;

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clears the adapter selection and resets the fragment's selection state whenever the
            // bar is destroyed.
            adapter.clearSelection();
            clearSelection();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            ArrayList<ChatHelper.ChatMessage> messages = getSelectedMessages();

            // An empty selection just closes the bar.
            if (messages.size() == 0) {

                clearSelection();
                return true;
            }

            switch(item.getItemId()) {

                case R.id.action_delete:

                    //Delete
                    if(hasStarredSelected()) {

                        showDeleteConfirmDialog();
                    }

                    break;

                case R.id.action_unstar:
                    //Unstar
                    MOCA_STATUS_CODE code = null;
                    int failCount = 0;

                    for(int i = 0; i < messages.size(); i++) {

                        ChatHelper.ChatMessage msgItem = messages.get(i);

                        // Messages without a star are skipped and are not counted as failures.
                        if (!msgItem.isStarred) {

                            continue;
                        }

                        code = Moca.instance().removeStarMessage(msgItem.id);

                        // Each successful removal reloads the whole list at once. A null or non-OK
                        // code counts as a failure.
                        if (code != null && code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                            refreshMessages(true);
                        }

                        if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                            failCount++;
                        }
                    }

                    // A single toast is shown, however many removals failed.
                    if (failCount != 0) {

                        LanguageManager.getLocalized("W107", "Unable to process. Try again later");
                        ToastHelper.showToastWithDuration("Unable to process. Try again later", contentType.ordinal());
                    }

                    break;

                case R.id.action_forward:

                    //Forward
                    clearSelection();

                    for(int i = 0; i < messages.size(); i++) {

                        ChatHelper.ChatMessage msgItem = messages.get(i);
                        // Each message is tagged with a source marker before the list is handed to
                        // the contacts picker.
                        msgItem.setSource("CEFORWARDEDMSG");
                    }

                    MainActivity.getInstance().showScreen(ChatHelper.ScreenType.ContactsPicker, messages);

                    // Returns here because clearSelection has already run above.
                    return true;

                default:

                    // Unknown items leave the selection in place.
                    return true;
            }

            // Delete and unstar both end selection mode here; the delete dialog holds its own
            // snapshot, so closing the bar does not lose the messages to delete.
            clearSelection();
            return true;
        }
    };

    private void clearPendingState(int chatType) {

       GroupActions.clear();
    }

    private boolean hasStarredSelected() {

        // Returns true when any selected message has isStarred set, and false for an empty
        // selection.
        ArrayList<ChatHelper.ChatMessage> messages = getSelectedMessages();

        if (messages.size() != 0) {

            for(int i = 0; i < messages.size(); i++) {

                ChatHelper.ChatMessage msgItem = messages.get(i);

                if (msgItem.isStarred) {

                    return true;
                }
            }
        }

        return false;
    }

    private void showDeleteConfirmDialog() {

        // The snapshot is taken now because the action handler calls clearSelection right after
        // this dialog opens, which empties the adapter selection.
        messagesToDelete.clear();
        final ArrayList<ChatHelper.ChatMessage> messages = getSelectedMessages();

        if(messages.size() != 0) {

            messagesToDelete.addAll(messages);
        }

        // Uses the dark or the light device-default alert theme, depending on ThemeManager.
        int theme = ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);
        builder.setTitle(null);
        LanguageManager.getLocalized("W72", "Are you sure want to delete star message also?");
        builder.setMessage("Are you sure want to delete star message also?");

        LanguageManager.getLocalized("D27", "OK");
        builder.setPositiveButton("OK", (dialog, which) -> onDeleteConfirmed(dialog, which));

        LanguageManager.getLocalized("V50", "CANCEL");
        builder.setNegativeButton("CANCEL", (dialog, which) -> onDeleteCancelled(dialog, which));

        deleteDialog = builder.create();
        // Touching outside cancels the dialog without running either button handler, so
        // messagesToDelete keeps its items until the next snapshot clears them.
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.show();
        ThemeManager.getInstance().tintWindow(deleteDialog.getWindow());
    }

    private void showPopupMenu(boolean state, final ChatHelper.ChatMessage message) {

        // Any current popup is dismissed first; with state false the method stops there, which is
        // how onPause and handlePopupAction close the popup.
        if (popupMenu != null) {

            popupMenu.dismiss();
            popupMenu = null;
        }

        if (state == false) {

            return;
        }

        Object source = null;
        this.popupItems.clear();

        LanguageManager.getLocalized("", "Remove star");
        // Item keys are the strings that handlePopupAction matches, and they differ from the
        // visible text. For example, the key delete contact is shown as Delete chat.
        this.popupItems.add(new PopupMenu2.MenuItem2("remove star", -1, "Remove star", false, false));
        LanguageManager.getLocalized("D37", "View contact");
        this.popupItems.add(new PopupMenu2.MenuItem2("view contact", -1, "View contact"));
        LanguageManager.getLocalized("D38", "Delete chat");
        this.popupItems.add(new PopupMenu2.MenuItem2("delete contact", -1, "Delete chat"));

        // The popup preview source is the attachment's local path as a String if one is set,
        // otherwise its URL parsed as a Uri, otherwise null; message.attachment must be non-null.
        if (TextUtils.isEmpty(message.attachment.path) == false) {
            source = message.attachment.path;
        }
        else if (TextUtils.isEmpty(message.attachment.url) == false) {
            source = Uri.parse(message.attachment.url);
        }

        popupMenu = new PopupMenu2(getActivity(), 1001, source, message.title);
        popupMenu.setItems(this.popupItems, (position, clicked, item) -> handlePopupAction(message, position, clicked, item));
        popupMenu.setWidth(ScreenUtils.dpToPx(250));
        popupMenu.setItemPadding(ScreenUtils.dpToPx(10));
        popupMenu.setCancelableOnTouchOutside(true);
        popupMenu.show();
    }

    private void handlePopupAction(final ChatHelper.ChatMessage message, int position, boolean clicked, PopupMenu2.MenuItem2 item) {

        // Only a click runs an action; in both cases the popup is closed afterwards.
        if (clicked) {

            switch (item.key) {

                case "delete contact":

                    //Delete message from starred list
                    Moca.instance().deleteMessageByImId(message.id);

                    break;

                case "remove star":

                    //Remove star to scoped message
                    Moca.instance().removeStarMessage(message.id);

                    break;

                case "view contact":

                    //Open contact or group
                    if (message.isGroup) {

                        String groupKey = AppController.toGroupKey(message.groupId);
                        MainActivity.getInstance().openChat(groupKey);
                    }
                    else {

                        MainActivity.getInstance().openChat(AppController.getInstance().resolveChatKey(message.senderNumber, message.groupId));
                    }

                    break;

                default:

                    break;
            }
        }

        showPopupMenu(false, null);
    }

    private void dismissDeleteDialog() {
        // Dismisses the dialog only if it is still showing, and always drops the reference.
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
    }

    private void deleteMessages(ArrayList<ChatHelper.ChatMessage> messages) {

        // Null or empty input returns with no SDK call and no toast.
        if (messages == null) {
            return;
        }

        if (messages.size() == 0) {
            return;
        }

        MOCA_STATUS_CODE code = null;
        int successCount = 0;
        int failCount = 0;
        String errorString = "Unable to process. Try again later";

        for(int i = 0; i < messages.size(); i++) {

            ChatHelper.ChatMessage message = messages.get(i);
            // A null status counts as a failure, the same as any non-OK code. Example: three
            // deletes returning OK, null and OK give successCount 2 and failCount 1, so one toast
            // appears and the list can reload.
            code = Moca.instance().deleteMessageByImId(message.id);

            if (code != null && code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

                successCount += 1;
            }
            else {

                failCount += 1;
            }
        }

        // The list is reloaded only if at least one delete succeeded and the adapter still has items.
        if(successCount != 0) {

            if(adapter != null) {

                int count = adapter.getItemCount();

                if(count > 0){

                    refreshMessages(true);
                }
            }
        }

        if (failCount != 0) {

            LanguageManager.getLocalized("W107", errorString);
            ToastHelper.showToastWithDuration(errorString, contentType.ordinal());
        }
    }

    /**
     * Deletes after the dialog is dismissed, then clears the snapshot so the next dialog starts
     * empty.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {

        dismissDeleteDialog();
        deleteMessages(messagesToDelete);
        messagesToDelete.clear();
    }

    private void onDeleteCancelled(DialogInterface dialog, int which) {

        dismissDeleteDialog();
        messagesToDelete.clear();
    }

    /**
     * Maps each selected id to the first starredMessages entry with an equal id and skips ids with
     * no match. The result follows the adapter's id order and is a new list on every call. The
     * adapter must already exist.
     */
    private ArrayList<ChatHelper.ChatMessage> getSelectedMessages() {

        ArrayList<ChatHelper.ChatMessage> messages = new ArrayList<>();

        for(String msgId : adapter.getSelectedIds()) {

            for(ChatHelper.ChatMessage msg : starredMessages) {

                if (msg.id.equals(msgId)) {

                    messages.add(msg);
                    break;
                }
            }
        }

        return messages;
    }


    /**
     * Returns false when no fragment has attached; otherwise it asks the stored instance through
     * isCurrentlyActive.
     */
    public static boolean isShowing() {

        if(instance != null) {

            return instance.isCurrentlyActive();
        }

        return false;
    }

    public static StarredMessagesFragment getInstance() {

        return  instance;
    }

    public void setSearchQuery(boolean isSearching, String searchQuery) {

        // Refreshes without reloading, so only the filter and the labels change.
        this.isSearching = isSearching;
        this.searchQuery = searchQuery;
        this.refreshMessages(false);
    }

    @Override
    public void onAttach(Context context) {

        // Stores this fragment as the static instance before the base attach runs.
        StarredMessagesFragment.setInstance(this);
        super.onAttach(context);
    }
}
