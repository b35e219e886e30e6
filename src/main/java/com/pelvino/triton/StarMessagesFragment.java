/*
 * Lists chat messages taken from AppController's recent messages, sorted by
 * ChatHelper.sortMessagesDescending, and lets the user open them, remove their star or delete
 * them. onStart attaches the click listener and calls updateList, which creates the adapter on
 * first use, refills the shared messages list and switches between the no-results and empty views.
 * Checking rows starts a multiple-choice action mode whose callbacks map the adapter's selected
 * keys back to ChatMessage objects through getSelectedMessages. Deleting takes two steps:
 * showDeleteConfirmation copies the selection into selectedMessages, and the dialog buttons later
 * use that copy and clear it. A static instance set in onAttach lets isStarMessagesVisible answer
 * for other screens.
 */
package com.pelvino.triton;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper.ChatMessage;
import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.dialog.PopupMenu2;
import com.pelvino.triton.dialog.GroupActions;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.List;

public class StarMessagesFragment extends BaseFragment {
    /**
     * Set by onAttach; isStarMessagesVisible returns false only while this is still null.
     */
    private static StarMessagesFragment instance = null;
    private RelativeLayout rootLayout;
    private ListView listView;
    private TextView noResultsView;
    private TextView emptyView;
    private ActionMode actionMode;
    /**
     * Used to post the delayed adapter refresh and the scroll restore after a selection change.
     */
    private Handler handler = new Handler();
    private StarMessagesAdapter adapter = null;
    /**
     * Backing list for the adapter; onItemClick reads it directly by the clicked row position.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private Dialog dialog = null;
    /**
     * Copy of the selection taken when the delete dialog opens, because finishing the action mode
     * clears the adapter's own selection right afterwards.
     */
    private ArrayList<ChatMessage> selectedMessages = new ArrayList<>();
    private PopupMenu2 popupMenu = null;
    /**
     * Reused for every popup; showContextMenu clears it before adding items.
     */
    private List<PopupMenu2.MenuItem2> popupItems = new ArrayList<>();
    /**
     * Passed with searchQuery to adapter.loadItems and used by updateList to decide whether the
     * no-results view shows.
     */
    private boolean searchActive = false;
    private String searchQuery = "";

    public StarMessagesFragment()
    {
        // contentType's ordinal is passed to the toast calls in deleteMessages and the star
        // action.
        this.contentType = ScreenType.StarMessages;
    }
    /**
     * Replaces the list's contents in place instead of assigning a new list, then sorts the copy,
     * so the list returned by getRecentMessages is not reordered here.
     */
    private void reloadMessages(){
        List<ChatMessage> chatMessageList=AppController.getInstance().getRecentMessages();
        this.messages.clear();
        this.messages.addAll(chatMessageList);
        ChatHelper.sortMessagesDescending(this.messages);
    }

    public void onAttach(Context context)
    {
        // The static instance is recorded before the base class attach runs.
        StarMessagesFragment.setInstance(this);
        super.onAttach(context);
    }
    private void setItemClickListener() {
        // The lambda only forwards to onItemClick; onStart sets a new listener each time it runs.
        listView.setOnItemClickListener((parent,view,position,id)->{
            onItemClick(parent,view,position,id);
        });
    }

    private static void setInstance(StarMessagesFragment inst)
    {

        StarMessagesFragment.instance = inst;
    }

    /**
     * The selection must be copied here because action_delete calls finishActionMode right after
     * this, and onDestroyActionMode then clears the adapter selection.
     */
    private void showDeleteConfirmation()
    {
        selectedMessages.clear();
        ArrayList<ChatMessage> messages = getSelectedMessages();

        if(messages.size() != 0)
        {
            selectedMessages.addAll(messages);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(null);

        // The text is looked up by key, with the default text passed in
        String msg = "Are you sure want to delete star message also?";
        msg = LanguageManager.getLocalized("W72", msg);
        alert.setMessage(msg);

        String ok = "OK";
        ok = LanguageManager.getLocalized("D27", ok);
        alert.setPositiveButton(ok, (dialog,which)->{
            onDeleteConfirmed(dialog, which);
        });

        String cancel = "CANCEL";
        cancel = LanguageManager.getLocalized("V50", cancel);
        alert.setNegativeButton(cancel, (dialog,which) ->{
            onDeleteCancelled(dialog, which);
        });

        // Kept in the field so dismissDialog can close it from either button callback.
        dialog = alert.create();
        // Touching outside cancels the dialog without running either button callback, so
        // selectedMessages keeps its contents until the next showDeleteConfirmation clears it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Any open popup is closed first; with show false the method stops there, which is how onStop
     * and onPopupItemSelected call it with a null message.
     */
    private void showContextMenu(boolean show, ChatMessage message)
    {
        if(popupMenu != null)
        {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if(!show)
        {
            return;
        }

        popupItems.clear();

        String removeStr = "Remove star";
        LanguageManager.getLocalized("", removeStr);
        // The first argument is the key matched by the switch in onPopupItemSelected; the label
        // shown to the user is separate.
        popupItems.add(new PopupMenu2.MenuItem2("remove star", -1, removeStr, false, false));

        String viewKey = "D37";
        String viewStr = "View contact";
        viewStr = LanguageManager.getLocalized(viewKey, viewStr);

        popupItems.add(new PopupMenu2.MenuItem2("view contact", -1, viewStr));

        String deleteKey = "D38";
        String deleteStr = "Delete chat";
        deleteStr = LanguageManager.getLocalized(deleteKey, deleteStr);

        popupItems.add(new PopupMenu2.MenuItem2("delete contact", -1, deleteStr));

        // The icon is the thumbPath string when present, otherwise the photoUri parsed as a Uri,
        // otherwise null.
        Object icon = null;

        if(!TextUtils.isEmpty(message.thumbPath))
        {
            icon = message.thumbPath;
        }
        else if(!TextUtils.isEmpty(message.photoUri))
        {
            icon = Uri.parse(message.photoUri);
        }

        popupMenu = new PopupMenu2(getActivity(), 1001, icon, message.senderName);
        popupMenu.setItems(popupItems, (id, checked, item)-> {
            onPopupItemSelected(message,item, id, checked);
        });

        // Width and padding are given in dp and converted to pixels for the current screen.
        popupMenu.setWidth(ScreenUtils.dpToPx(250));
        popupMenu.setItemPadding(ScreenUtils.dpToPx(10));

        popupMenu.setCancelableOnTouchOutside(true);
        popupMenu.show();
    }

    /**
     * The field is set to null whether or not the dialog was still showing, so a second call does
     * nothing.
     */
    private void dismissDialog()
    {
        if(dialog != null)
        {
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }

            dialog = null;
        }
    }

    private void resetDisplay(int id)
    {
        GroupActions.dismiss();
    }

    /**
     * Each delete is tried on its own and counted, so one failure does not stop the rest; for
     * example three messages with two OK results and one failure lead to one list reload and one
     * error toast.
     */
    private void deleteMessages(ArrayList<ChatMessage> messages)
    {
        if(messages == null || messages.size() == 0)
        {
            return;
        }

        int successCount = 0;
        int failedCount = 0;

            for(int index = 0; index < messages.size(); ++index)
            {
                ChatMessage message = messages.get(index);
                    MOCA_STATUS_CODE status = Moca.instance().deleteMessageByImId(message.id);

                if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                {
                    ++successCount;
                }
                else
                {
                    ++failedCount;
                }
            }

            // The list is reloaded only if at least one delete succeeded and the adapter currently
            // has rows.
            if(successCount != 0)
            {
                if (adapter != null && adapter.getCount() > 0) {
                    updateList(true);
                }
            }

            // One toast is shown however many deletes failed.
            if(failedCount != 0)
            {
                String key = "W107";
                String message = "Unable to process. Try again later";
                message = LanguageManager.getLocalized(key, message);
                ToastHelper.showToastWithDuration(message, contentType.ordinal());
            }
    }
    /**
     * For each selected key, searches messages for the first entry with that id; results come in
     * key order, keys with no match are skipped, and the cost grows with keys times messages.
     */
    private ArrayList<ChatMessage> getSelectedMessages()
    {
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();

        for(String key : adapter.getSelectedKeys())
        {
            for(ChatMessage msg : messages)
            {
                if(msg.id.equals(key))
                {
                    chatMessages.add(msg);
                    break;
                }
            }
        }

        return chatMessages;
    }

    /**
     * True as soon as any selected message has isStarred set; an empty selection gives false.
     */
    private boolean hasStarredSelection()
    {
        ArrayList<ChatMessage> messages = getSelectedMessages();

        if(messages.size() != 0)
        {
            for(int index = 0; index < messages.size(); ++index)
            {
                ChatMessage message = messages.get(index);
                if(message.isStarred)
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Delegates to isCurrentlyActive on the last attached instance.
     */
    public static boolean isStarMessagesVisible()
    {
        if(StarMessagesFragment.instance != null)
        {
            return StarMessagesFragment.instance.isCurrentlyActive();
        }

        return false;
    }

    /**
     * Clicks are ignored while the popup is showing; group messages open by group key, others by
     * the key resolveChatKey builds from sender number and group id, and msg.id is passed along
     * with the key.
     */
    private void onItemClick(AdapterView<?> listView, View view, int index, long id)
    {
        ChatMessage msg = messages.get(index);

        if(popupMenu != null)
        {
            if(popupMenu.isShowing())
            {
                return;
            }
        }

        if (msg.isGroup) {

            String groupKey = AppController.toGroupKey(msg.groupId);
            MainActivity.getInstance().openChatWithMessage(groupKey, msg.id);

        } else {
            MainActivity.getInstance().openChatWithMessage(AppController.getInstance().resolveChatKey(msg.senderNumber, msg.groupId), msg.id);
        }
    }

    /**
     * The dialog is closed before deleting, and the copied selection is cleared only after
     * deleteMessages has used it.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which)
    {
        dismissDialog();
        deleteMessages(selectedMessages);
        selectedMessages.clear();
    }

    private void onDeleteCancelled(DialogInterface dialog, int which)
    {
        dismissDialog();
        selectedMessages.clear();
    }

    /**
     * Acts only when checked is true, and only on the three keys added in showContextMenu; the
     * popup is closed in every case.
     */
    private void onPopupItemSelected(ChatMessage chatMessage,PopupMenu2.MenuItem2 item, int id, boolean checked)
    {

        if (checked) {
            switch (item.key) {

                case "remove star": {
                    Moca.instance().removeStarMessage(chatMessage.id);
                }break;
                case "view contact": {
                    String contactKey;
                    MainActivity currentActivity;
                    if (chatMessage.isGroup) {
                        contactKey = AppController.toGroupKey(chatMessage.groupId);
                        currentActivity = MainActivity.getInstance();
                    } else {
                        currentActivity = MainActivity.getInstance();
                        contactKey = AppController.getInstance().resolveChatKey(chatMessage.senderNumber, chatMessage.groupId);
                    }
                    // Both branches look up MainActivity's instance; they differ only in how the
                    // chat key is built.
                    currentActivity.openChat(contactKey);
                } break;
                case "delete contact": {
                    Moca.instance().deleteMessageByImId(chatMessage.id);

                }
            }}

            // Passing false closes the popup whether or not an item was acted on.
            showContextMenu(false, null);


    }

    private void refreshAdapter()
    {
        adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, since the fragment host attaches the returned view.
        View rootView = inflater.inflate(R.layout.star_messages_fragment, container, false);

        rootLayout = rootView.findViewById(R.id.smfRlRoot);
        listView = rootView.findViewById(R.id.smfLvChatMsgs);
        noResultsView = rootView.findViewById(R.id.smfTvNoResultsFound);
        emptyView = rootView.findViewById(R.id.smfTvEmptyListMsg);

        rootLayout.setBackgroundColor(MainActivity.getThemeColorAccent());
        listView.setBackgroundColor(MainActivity.getThemeColorAccent());

        // In this mode checking rows starts the action mode handled by the listener below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // finish triggers onDestroyActionMode, which clears the adapter selection; the field
            // is nulled so repeated calls do nothing.
            private void finishActionMode()
            {
                if(actionMode != null)
                {
                    actionMode.finish();
                    actionMode = null;
                }
            }

            private void restoreScrollPosition(int firstVisibleViewIndex, int firstVisibleTop)
            {
                listView.setSelectionFromTop(firstVisibleViewIndex, firstVisibleTop);
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                // If nothing maps back to a message, the mode just ends and the click counts as
                // handled.
                ArrayList<ChatMessage> items = getSelectedMessages();

                if(items.size() == 0)
                {
                    finishActionMode();
                    return true;
                }

                switch (item.getItemId()) {
                    case R.id.action_forward:
                        // The items list is already copied, so ending the mode and clearing the
                        // selection does not affect what is forwarded.
                        finishActionMode();
                        MainActivity.getInstance().showScreen(ScreenType.ContactsPicker, items);
                        break;

                    // Only starred messages get removeStarMessage; unstarred ones leave status
                    // null and count as neither success nor failure, and each success triggers a
                    // full updateList(true). For example, three selected with two starred, one OK
                    // and one failing, give one reload and one toast.
                    case R.id.action_star: {
                        MOCA_STATUS_CODE status = null;
                        int failedCount = 0;
                        for (int index = 0; index < items.size(); ++index) {
                            ChatMessage message = items.get(index);
                            status = null;

                                if (message.isStarred) {
                                    status = Moca.instance().removeStarMessage(message.id);
                                }

                            if(status!=null) {
                                if(status==MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    updateList(true);
                                }
                            }
                            if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                ++failedCount;
                            }
                        }

                        if (failedCount != 0) {
                            String key = "W107";
                            String message = "Unable to process. Try again later";
                            message = LanguageManager.getLocalized(key, message);
                            ToastHelper.showToastWithDuration(message, contentType.ordinal());
                        }
                    } finishActionMode();
                    break;
                    case R.id.action_delete: {

                        // The confirmation opens only if at least one selected message is starred;
                        // otherwise the mode just ends.
                        if (hasStarredSelection()) {
                            showDeleteConfirmation();
                        }
                    } finishActionMode();
                    break;

                }

                return true;
            }

            // Sets localized titles on star, forward and delete, tints their icons, hides the
            // contextual actions this screen does not use, and records the mode so
            // finishActionMode can end it.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);

                MenuItem star = menu.findItem(R.id.action_star);
                MenuItem forward = menu.findItem(R.id.action_forward);
                MenuItem delete = menu.findItem(R.id.action_delete);

                String starKey = "D162";
                String starDefault = "Star";
                starDefault = LanguageManager.getLocalized(starKey, starDefault);
                star.setTitle(starDefault);

                String forwardKey = "D161";
                String forwardDefault = "Forward";
                forwardDefault = LanguageManager.getLocalized(forwardKey, forwardDefault);
                forward.setTitle(forwardDefault);

                String deleteKey = "D203";
                String deleteDefault = "Delete";
                deleteDefault = LanguageManager.getLocalized(deleteKey, deleteDefault);
                delete.setTitle(deleteDefault);

                int disabledColor = Color.parseColor("#A6A6A6");
                // SRC_ATOP paints the color over the icon's opaque pixels only, so each icon keeps
                // its shape.
                star.getIcon().setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);
                forward.getIcon().setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);
                delete.getIcon().setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);

                menu.findItem(R.id.action_copy).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(false);
                menu.findItem(R.id.action_review).setVisible(false);
                menu.findItem(R.id.action_ft_share).setVisible(false);
                menu.findItem(R.id.action_reply).setVisible(false);


                actionMode = mode;
                return true;
            }

            // Returning false tells the framework the menu was not changed.
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            // Runs however the mode ends, whether through finishActionMode or by the user closing
            // it.
            public void onDestroyActionMode(ActionMode mode) {
                adapter.clearSelection();
            }

            // Error, Info and None messages are never added to the adapter selection; other types
            // are toggled while the scroll position is kept, and afterwards the title shows the
            // selection count or the mode ends when it is empty.
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                ChatMessage msg = adapter.getItem(position);

                switch (msg.type) {
                    case Error:
                    case Info:
                    case None:
                        break;
                    default: {
                        // The first visible row and its top offset are read before setSelected
                        // changes the list.
                        int firstVisibleViewIndex = listView.getFirstVisiblePosition();
                        View firstVisibleView = adapter.getViewAt(firstVisibleViewIndex, listView);
                        // A missing view gives an offset of 0, so the restore falls back to
                        // aligning that row at the top.
                        int firstVisibleTop = firstVisibleView != null ? firstVisibleView.getTop() : 0;

                        adapter.setSelected(msg.id, checked, true);

                        // Keep the list from jumping after the selection changes
                        handler.postDelayed(() -> restoreScrollPosition(firstVisibleViewIndex, firstVisibleTop), 5);
                    }
                    break;
                }


                ArrayList<ChatMessage> selectedItems = getSelectedMessages();

                if (selectedItems == null || selectedItems.size() == 0) {
                    finishActionMode();
                } else {
                    // For example, two selected messages give the title "2 Selected".
                    mode.setTitle(selectedItems.size() + " Selected");
                }
            }
        });

        return rootView;
    }
    /**
     * Builds the adapter on first use, reloads messages when asked, then loads them into the
     * adapter with the current search state and uses the returned row count to pick which message
     * view shows.
     */
    public void updateList(boolean reload)
    {
        if(adapter == null)
        {
            adapter = new StarMessagesAdapter(getActivity());
            listView.setAdapter(adapter);
        }

        if(reload) {
            reloadMessages();
        }

        int itemCount = adapter.loadItems(messages, searchActive, searchQuery);

        // No-results needs an active search, a non-empty query and zero rows; with an empty query
        // the empty view is chosen from messages alone.
        if(searchActive && itemCount == 0 && !searchQuery.isEmpty())
        {
            noResultsView.setVisibility(View.VISIBLE);
            String noResults = LanguageManager.formatString("", "No results found for '%s'", searchQuery);
            noResultsView.setText(noResults);

            emptyView.setVisibility(View.GONE);
        }
        else
        {
            noResultsView.setVisibility(View.GONE);

            // This checks the full messages list, not the filtered row count.
            if (messages.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        // The refresh is posted 250 ms later, and each call posts another one.
        handler.postDelayed(()->refreshAdapter(), 250);

        // The options menu is rebuilt when the list becomes empty, because onPrepareOptionsMenu shows search only
        // while messages exist.
        if(messages.size() == 0)
        {
            MainActivity.getInstance().invalidateOptionsMenu();
        }
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // With an empty list the search item's visibility is not changed here and stays as the
        // menu resource sets it.
        if(messages.size()>0) {
            MenuItem search = menu.findItem(R.id.action_search);
            String searchKey = "D306";
            String searchDefault = "Search";
            searchDefault = LanguageManager.getLocalized(searchKey, searchDefault);
            search.setTitle(searchDefault);
            menu.findItem(R.id.action_search).setVisible(true);
        }

    }
    @Override
    public void onStart() {
        super.onStart();
        // The click listener is set and the list is fully reloaded each time onStart runs.
        setItemClickListener();
        updateList(true);
    }

    @Override
    public void onStop() {
        // The popup and group actions are closed before super.onStop runs.
        showContextMenu(false, null);
       resetDisplay(-1);

        super.onStop();
    }
}
