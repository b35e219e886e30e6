package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Chat tests: Alice signed in, a chat opened as the app opens it, texts typed into its input and
 * the bubbles of its message list.
 */
public abstract class ChatTestBase extends AppTestBase {

    /** Opens the chat with a contact (or "group<id>") as a contact's Message action does. */
    void openChat(String peer) {
        main.openChat(peer);
        String groupId = AppController.fromGroupKey(peer);
        waitFor("the chat with " + peer, () -> ChatViewController.isCurrentChat(groupId.isEmpty() ? peer : "", groupId)
                && main.findViewById(R.id.cvfEtChatText) != null);
        idle(300);
    }

    void typeAndSend(String text) {
        ((EditText) main.findViewById(R.id.cvfEtChatText)).setText(text);
        main.findViewById(R.id.cvfIvSend).performClick();
        idle(200);
    }

    RecyclerView messageList() {
        return main.findViewById(R.id.cvfLvChat);
    }

    /** The row of the chat whose message text is the given one, laid out on screen; null if none. */
    View bubble(String text) {
        RecyclerView list = messageList();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.cviRlTvMsg);
            if (message != null && message.getVisibility() == View.VISIBLE && text.equals(message.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The drawable resource a bubble's state icon shows, or 0 when the icon is hidden. */
    static int stateIcon(View bubble) {
        ImageView icon = bubble.findViewById(R.id.cviIvMsgStatus);
        return icon.getVisibility() != View.VISIBLE || icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The single tick of a sent or delivered message, in either theme. */
    static boolean isTick(int icon) {
        return icon == R.drawable.tick_single || icon == R.drawable.ic_tick_single_dark_theme;
    }

    /** The chat list's row showing the given name, laid out on screen; null if none. */
    View chatRow(String name) {
        RecyclerView list = main.findViewById(R.id.chatsfRvChatHistories);
        if (list == null) {
            return null;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.chliTvDisplayName);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The unread count a chat row's badge shows; 0 when the badge is hidden. */
    static int badge(View row) {
        TextView badge = row.findViewById(R.id.chliTvBadgeCount);
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }
}
