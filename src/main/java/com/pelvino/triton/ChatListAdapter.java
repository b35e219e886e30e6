package com.pelvino.triton;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the chat list (ChatsFragment) and of the archived chats (ArchivedChatsFragment). A tap
 * on a row opens its chat, unless chats are being selected: then the fragment's touch listener
 * toggles the row and the adapter only shows the selection.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private final List<ChatHelper.Conversation> chats = new ArrayList<>();
    private final List<String> selectedIds = new ArrayList<>();

    public ChatListAdapter() {
    }

    /**
     * Shows the chats, or during a search only those whose name holds the query, and returns how
     * many rows are shown.
     */
    public int setChats(List<ChatHelper.Conversation> items, boolean searchActive, String query, List<String> selected) {
        chats.clear();
        String needle = query == null ? "" : query.toLowerCase(Locale.getDefault());
        for (ChatHelper.Conversation chat : items) {
            if (!searchActive || needle.isEmpty()
                    || (chat.displayName != null && chat.displayName.toLowerCase(Locale.getDefault()).contains(needle))) {
                chats.add(chat);
            }
        }
        selectedIds.clear();
        if (selected != null) {
            selectedIds.addAll(selected);
        }
        notifyDataSetChanged();
        return chats.size();
    }

    public ChatHelper.Conversation getItem(int position) {
        if (position < 0 || position >= chats.size()) {
            return null;
        }
        return chats.get(position);
    }

    public void setSelected(String chatId, boolean selected, boolean notify) {
        selectedIds.remove(chatId);
        if (selected) {
            selectedIds.add(chatId);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Redraws every row, or with all false only the row of the given group or contact.
     */
    public void notifyChanged(boolean all, String groupId, String contactNo) {
        int position = all ? -1 : indexOf(groupId, contactNo);
        if (position < 0) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(position);
        }
    }

    public void dispatch() {
        notifyDataSetChanged();
    }

    public void refreshChatRow(String groupId, String contactNo, String msgType, RecyclerView list) {
        int position = indexOf(groupId, contactNo);
        if (position >= 0) {
            // The row's chat is a copy: a new picture is taken from the contact, as the list takes it.
            ChatHelper.Contact contact = msgType.equals("picreceive") ? AppController.getInstance().findContact(chats.get(position).contactKey) : null;
            if (contact != null) {
                chats.get(position).picturePath = contact.picturePath;
            }
            notifyItemChanged(position);
        }
    }

    /**
     * A changed message, such as a file's progress, becomes the row's last message.
     */
    public void onMessageUpdated(String groupId, String contactNo, ChatHelper.ChatMessage message, String msgType, RecyclerView list) {
        int position = indexOf(groupId, contactNo);
        if (position >= 0) {
            chats.get(position).lastMessage = message;
            notifyItemChanged(position);
        }
    }

    private int indexOf(String groupId, String contactNo) {
        for (int i = 0; i < chats.size(); i++) {
            ChatHelper.Conversation chat = chats.get(i);
            if (chat.isGroup ? !TextUtils.isEmpty(groupId) && groupId.equals(chat.groupId)
                    : !TextUtils.isEmpty(contactNo) && (contactNo.equals(chat.contactKey) || contactNo.equals(chat.key))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        final ChatHelper.Conversation chat = chats.get(position);
        holder.displayName.setText(chat.displayName);
        String preview = chat.previewText;
        if (TextUtils.isEmpty(preview) && chat.lastMessage != null) {
            preview = chat.lastMessage.text;
        }
        holder.lastMessage.setText(preview);
        holder.dateTime.setText(chat.dateLabel);
        // A chat marked unread with nothing unread shows the badge empty.
        holder.badge.setText(chat.unreadCount > 0 ? String.valueOf(chat.unreadCount) : "");
        holder.badge.setVisibility(chat.unreadCount > 0 || chat.markedUnread ? View.VISIBLE : View.GONE);
        holder.mute.setVisibility(chat.isMuted ? View.VISIBLE : View.GONE);
        holder.pin.setVisibility(ChatsFragment.pinnedChatIds.contains(chat.key) ? View.VISIBLE : View.GONE);
        // A picture is shown as the contacts' rows show it; without one, the bundled icon.
        int icon = chat.isGroup ? R.drawable.group : R.drawable.profile_icon;
        if (TextUtils.isEmpty(chat.picturePath)) {
            holder.photo.setImageResource(icon);
        } else {
            MainActivity.helper.displayPath(holder.photo, chat.picturePath, icon, false);
        }
        holder.itemView.setBackgroundColor(selectedIds.contains(chat.key) ? Color.parseColor("#3300897B") : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(view -> {
            if (selectedIds.isEmpty() && chat.isBlast) {
                // A saved blast group opens its blast chat with its members, as when it was saved.
                MainActivity.getInstance().openChatList(chat.displayName, AppController.getInstance().getBlastGroupContacts(chat.groupId));
            } else if (selectedIds.isEmpty() && !TextUtils.isEmpty(chat.key) && !chat.key.equals("archive")) {
                MainActivity.getInstance().openChat(chat.key);
            }
        });
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView displayName;
        final TextView lastMessage;
        final TextView dateTime;
        final TextView badge;
        final ImageView mute;
        final ImageView pin;

        ChatViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.chliIvPhoto);
            displayName = itemView.findViewById(R.id.chliTvDisplayName);
            lastMessage = itemView.findViewById(R.id.chliTvLastMsg);
            dateTime = itemView.findViewById(R.id.chliTvDateTime);
            badge = itemView.findViewById(R.id.chliTvBadgeCount);
            mute = itemView.findViewById(R.id.chliIvMute);
            pin = itemView.findViewById(R.id.chliIvPin);
        }
    }
}
