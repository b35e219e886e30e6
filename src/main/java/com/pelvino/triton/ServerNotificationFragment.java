/*
 * Shows the server notices kept by AppController, either as a list or as one notice in a detail
 * panel, with a toolbar menu and a per-row popup menu. reloadList pulls and sorts the notices,
 * fills the adapter and returns to list mode, while openDetail switches to detail mode by setting
 * showingDetail. hasUnread, pendingAction, onOptionsItemSelected and closeDetail all read that
 * flag to decide what the toolbar offers and does. Changes to read state or membership are
 * persisted with saveServerNotifications, and most are followed by reloadList so the rows and menu
 * are rebuilt. A static instance, set on attach, lets other code reach the fragment.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class ServerNotificationFragment extends BaseChatFragment {
    /**
     * Set in onAttach and not cleared by any method here; isShowing pairs it with
     * isCurrentlyActive, so holding a reference alone does not count as showing.
     */
    private static ServerNotificationFragment instance = null;
    private RecyclerView recyclerView;
    private ScrollView detailScroll;
    private TextView titleView;
    private TextView displayNameView;
    private TextView whenView;
    private TextView messageView;
    private TextView emptyView;
    private ServerNotificationAdapter adapter;
    private PopupMenu moreMenu;
    /**
     * Replaced on every reloadList; read-state changes are made on these items and then persisted
     * through saveServerNotifications.
     */
    private List<ChatHelper.NotificationItem> notifications = new ArrayList<>();
    /**
     * Set by bindDetail and used by deleteCurrent; reloadList does not clear it, so it only
     * describes the open notice while showingDetail is true.
     */
    private ChatHelper.NotificationItem selectedNotification = null;
    /**
     * True from openDetail until the next reloadList; it decides which menu actions appear and
     * whether back is consumed by closeDetail.
     */
    private boolean showingDetail = false;

    /**
     * Tags the fragment with its screen type for BaseChatFragment.
     */
    public ServerNotificationFragment() {
        contentType = ChatHelper.ScreenType.ServerNotification;
    }

    public static ServerNotificationFragment getInstance() {
        return instance;
    }

    public static boolean isShowing () {
        return instance != null && instance.isCurrentlyActive();
    }

    private static void setInstance(ServerNotificationFragment inst) {
        ServerNotificationFragment.instance = inst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.server_notification_fragment, container, false);
        // All views must be found before reloadList runs, because it changes the visibility of
        // recyclerView, detailScroll and emptyView.
        recyclerView = root.findViewById(R.id.snfRvServerNotification);
        detailScroll = root.findViewById(R.id.snfSvDetailLayout);
        emptyView = root.findViewById(R.id.snfTvNoNotifications);
        titleView = root.findViewById(R.id.snfTvTitle);
        displayNameView = root.findViewById(R.id.snfTvDisplayName);
        whenView = root.findViewById(R.id.snfTvWhen);
        messageView = root.findViewById(R.id.snfTvMessage);
        reloadList();
        int color = MainActivity.getSubtitleColor();
        emptyView.setTextColor(color);
        titleView.setTextColor(MainActivity.getDisplayNameColor());
        displayNameView.setTextColor(MainActivity.getLastMsgTextColor());
        whenView.setTextColor(MainActivity.getLastMsgTextColor());
        messageView.setTextColor(MainActivity.getLastMsgTextColor());
        detailScroll.setBackgroundColor(MainActivity.getThemeColorAccent());
        return root;
    }

    @Override
    public void onAttach(Context context) {
        // Recorded before super.onAttach, so getInstance returns this fragment from attach onward.
        setInstance(this);
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar title is set again on each resume, so returning from another screen restores
        // it.
        MainActivity.getInstance().applyTitleAndHide(true, "Notifications", null);
    }

    private void dismissMenu() {
        if (moreMenu != null) {
            moreMenu.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the row popup here keeps it from staying on screen after the fragment is paused.
        dismissMenu();
    }

    /**
     * Returns false in detail mode so "Mark all as read" is hidden there; otherwise it stops at
     * the first unread item, e.g. with three notices where only the second is unread it returns
     * true at i = 1.
     */
    private boolean hasUnread() {
        if (showingDetail) {
            return false;
        }
        for (int i = 0; i < notifications.size(); i++) {
            ChatHelper.NotificationItem item = notifications.get(i);
            if (!item.isRead) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes memory only; onOptionsItemSelected saves and reloads after calling it.
     */
    private void markAllRead() {
        for (int i = 0; i < notifications.size(); i++) {
            ChatHelper.NotificationItem item = notifications.get(i);
            if (!item.isRead) {
                item.isRead = true;
            }
        }
    }

    /**
     * Returns the key of the delete action the toolbar should offer: "delete" for the open notice,
     * "deleteAll" for a non-empty list, and an empty string when there is nothing to delete.
     */
    private String pendingAction() {
        if (showingDetail) {
            return "delete";
        }
        if (notifications.size() != 0) {
            return "deleteAll";
        }
        return "";
    }

    // The conference mute menu items are reused as "mark all as read" and "delete".
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem markAllItem = menu.findItem(R.id.action_conf_mute_all).setVisible(hasUnread());
        markAllItem.setTitle(LanguageManager.getLocalized("", "Mark all as read"));
        // Example: in detail mode the action is "delete" and the title becomes the localized
        // "Delete"; with two listed notices it is "deleteAll"; with none the action is empty, the
        // title stays "Delete All" and the item is hidden below.
        String action = pendingAction();
        String title = "Delete All";
        title = LanguageManager.getLocalized("", "Delete All");
        if (action.equals("delete")) {
            title = "Delete";
            title = LanguageManager.getLocalized("", title);
        } else if (action.equals("deleteAll")) {
            title = LanguageManager.getLocalized("", "Delete All");
        }
        boolean hasAction = !TextUtils.isEmpty(action);
        menu.findItem(R.id.action_conf_unmute_all).setVisible(hasAction).setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mark-all and delete-all fall through to the save and reload below; deleting the open
        // notice returns early because deleteCurrent saves and refreshes the screen itself.
        switch (item.getItemId()) {
            case R.id.action_conf_mute_all:
                markAllRead();
                break;
            case R.id.action_conf_unmute_all:
                if (showingDetail) {
                    deleteCurrent();
                    return true;
                } else {
                    AppController.getInstance().clearServerNotifications();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reloading after delete-all leaves an empty list, so the empty text is shown and the menu
        // is re-evaluated.
        AppController.getInstance().saveServerNotifications();
        reloadList();
        return true;
    }

    /**
     * Only when AppController reports the removal succeeded does this save and ask MainActivity to
     * refresh the notification screen; otherwise nothing changes.
     */
    private void deleteCurrent() {
        if (selectedNotification != null && AppController.getInstance().removeServerNotification(selectedNotification)) {
            AppController.getInstance().saveServerNotifications();
            MainActivity.getInstance().refreshScreen(ChatHelper.ScreenType.ServerNotification);
        }
    }

    /**
     * View, copy, share and unknown items return without saving; mark-as-read and a successful
     * delete break out to save and reload, and a failed delete returns without either. Every path
     * returns true, so the popup treats the click as handled.
     */
    private boolean handleMenuItem(ChatHelper.NotificationItem notification, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_server_notify_view:
                openDetail(notification);
                return true;
            case R.id.action_server_notify_mark_as_read:
                if (!notification.isRead) {
                    notification.isRead = true;
                }
                break;
            case R.id.action_server_notify_delete:
                if (!AppController.getInstance().removeServerNotification(notification)) {
                    return true;
                }
                break;
            case R.id.action_server_notify_copy:
                // Copy and share are hidden in showPopupMenu, so these branches run only if those
                // items are made visible there.
                AppUtils.copyMessage(MainActivity.getInstance(), notification.body, false, true);
                return true;
            case R.id.action_server_notify_share:
                AppUtils.shareText(notification.body);
                return true;
            default:
                return true;
        }
        AppController.getInstance().saveServerNotifications();
        reloadList();
        return true;
    }

    /**
     * Back on an open notice goes back to the list; false when the list is showing.
     */
    public boolean closeDetail() {
        // In list mode back is not consumed here.
        if (!showingDetail) {
            return false;
        }
        // reloadList clears showingDetail and brings the list or empty text back.
        reloadList();
        return true;
    }

    /**
     * The list is replaced from AppController and sorted newest first. The list is shown when
     * non-empty and the empty text otherwise, and the detail panel is hidden (ending the detail
     * mode) in both cases.
     */
    public void reloadList() {
        showingDetail = false;
        notifications = AppController.getInstance().getServerNotifications();
        if (notifications.size() > 0) {
            // Sorting is skipped for an empty list.
            ChatHelper.sortNotifications(notifications);
        }
        // The adapter is created once and refilled by setItems on each reload.
        if (adapter == null) {
            adapter = new ServerNotificationAdapter();
        }
        adapter.setItems(notifications);
        // A new layout manager and the adapter are attached on every reload, which makes the
        // RecyclerView rebind its rows from the refilled items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        if (notifications.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            detailScroll.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            detailScroll.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Makes onPrepareOptionsMenu run again with the new mode and unread state.
        MainActivity.getInstance().invalidateOptionsMenu();
    }

    private void showPopupMenu(ServerNotificationAdapter.ServerNotificationViewHolder holder, ChatHelper.NotificationItem notification) {
        // Kept in a field so onPause can dismiss it; anchored to the tapped row's more button.
        moreMenu = new PopupMenu(MainActivity.getInstance(), holder.moreButton);
        moreMenu.getMenuInflater().inflate(R.menu.server_notification_more_menu, moreMenu.getMenu());
        // "Mark as read" is offered only for an unread notice.
        moreMenu.getMenu().findItem(R.id.action_server_notify_mark_as_read).setVisible(!notification.isRead);
        moreMenu.getMenu().findItem(R.id.action_server_notify_share).setVisible(false);
        moreMenu.getMenu().findItem(R.id.action_server_notify_copy).setVisible(false);
        // The listener captures this row's notice, so the chosen action applies to it and not to a
        // later selection.
        moreMenu.setOnMenuItemClickListener(item -> handleMenuItem(notification, item));
        moreMenu.show();
    }

    /**
     * Marks the notice read and saves at once, so it shows as read when the list is reloaded.
     */
    private void openDetail(ChatHelper.NotificationItem notification) {
        showingDetail = true;
        recyclerView.setVisibility(View.GONE);
        detailScroll.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        if (!notification.isRead) {
            notification.isRead = true;
            AppController.getInstance().saveServerNotifications();
        }
        // isRead was set true just above, so the typeface checks in bindDetail resolve to NORMAL
        // here.
        bindDetail(notification);
        // Swaps the toolbar to the single "Delete" action and hides "Mark all as read".
        MainActivity.getInstance().invalidateOptionsMenu();
    }

    private void bindDetail(ChatHelper.NotificationItem notification) {
        selectedNotification = notification;
        // The title row is hidden when the notice has no title.
        if (!TextUtils.isEmpty(notification.title)) {
            titleView.setText(Html.fromHtml(notification.title));
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Each field is passed through Html.fromHtml, so markup in a notice is shown as styled
        // text.
        displayNameView.setText(Html.fromHtml(notification.senderName));
        whenView.setText(Html.fromHtml(notification.formattedTime));
        messageView.setText(Html.fromHtml(notification.body));
        titleView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
        displayNameView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
        whenView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
        messageView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Keeps its own list of item references; rows show unread notices in bold and send taps to the
     * fragment.
     */
    private class ServerNotificationAdapter extends RecyclerView.Adapter<ServerNotificationAdapter.ServerNotificationViewHolder> {
        private final List<ChatHelper.NotificationItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ServerNotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_notification_list_item, parent, false);
            return new ServerNotificationViewHolder(view);
        }

        /**
         * Clears and refills the list, and stamps each item's formattedTime from its timestamp;
         * the rows and bindDetail read that field.
         */
        void setItems(List<ChatHelper.NotificationItem> items) {
            this.items.clear();
            for (int i = 0; i < items.size(); i++) {
                ChatHelper.NotificationItem item = items.get(i);
                item.formattedTime = AppUtils.formatChatTime(item.timestamp, false);
                this.items.add(item);
            }
        }

        @Override
        public void onBindViewHolder(ServerNotificationViewHolder holder, int position) {
            ChatHelper.NotificationItem notification = items.get(position);
            if (!TextUtils.isEmpty(notification.title)) {
                holder.titleView.setText(Html.fromHtml(notification.title));
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
            holder.displayNameView.setText(Html.fromHtml(notification.senderName));
            holder.whenView.setText(Html.fromHtml(notification.formattedTime));
            holder.messageView.setText(Html.fromHtml(notification.body));
            holder.titleView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
            holder.displayNameView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
            holder.whenView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
            holder.messageView.setTypeface(null, !notification.isRead ? Typeface.BOLD : Typeface.NORMAL);
            holder.titleView.setTextColor(MainActivity.getDisplayNameColor());
            holder.displayNameView.setTextColor(MainActivity.getLastMsgTextColor());
            holder.messageView.setTextColor(MainActivity.getLastMsgTextColor());
            holder.whenView.setTextColor(MainActivity.getLastMsgTextColor());
            holder.root.setBackgroundColor(MainActivity.getThemeColorAccent());
            // One listener class serves both the more button and the whole row; onClick tells them
            // apart by view id.
            holder.moreButton.setOnClickListener(new ServerNotificationAdapter.ItemClickListener(holder, notification));
            holder.root.setOnClickListener(new ServerNotificationAdapter.ItemClickListener(holder, notification));
        }

        class ServerNotificationViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout root;
            private final TextView titleView;
            private final TextView displayNameView;
            private final TextView whenView;
            private final TextView messageView;
            private final ImageView moreButton;

            public ServerNotificationViewHolder(View itemView) {
                super(itemView);
                // These ids come from server_notification_list_item, the layout inflated in
                // onCreateViewHolder.
                root = itemView.findViewById(R.id.snliRlRoot);
                titleView = itemView.findViewById(R.id.snliTvTitle);
                displayNameView = itemView.findViewById(R.id.snliTvDisplayName);
                whenView = itemView.findViewById(R.id.snliTvWhen);
                messageView = itemView.findViewById(R.id.snliTvMessage);
                moreButton = itemView.findViewById(R.id.snliIvMore);
            }
        }


        /**
         * Carries the row's holder and notice so a tap can open the popup on the right anchor or
         * open the detail.
         */
        private class ItemClickListener implements View.OnClickListener {
            private final ServerNotificationViewHolder holder;
            private final ChatHelper.NotificationItem notification;


            private ItemClickListener(ServerNotificationViewHolder holder, ChatHelper.NotificationItem notification) {
                this.holder = holder;
                this.notification = notification;
            }

            @Override
            public void onClick(View v) {
                // Clicks from any other view id are ignored.
                switch (v.getId()) {
                    case R.id.snliIvMore:
                        showPopupMenu(holder, notification);
                        break;
                    case R.id.snliRlRoot:
                        openDetail(notification);
                        break;
                }
            }
        }
    }
}
