package com.pelvino.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowDialog;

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

    /** The row of a list, laid out on screen, whose view textId shows the text; null if none. */
    static View rowWithText(RecyclerView list, int textId, String text) {
        if (list == null) {
            return null;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The bubble of the open chat showing the message text; null if none. */
    View bubble(String text) {
        return rowWithText(messageList(), R.id.cviRlTvMsg, text);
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

    /** The chat list's row showing the given name; null if none. */
    View chatRow(String name) {
        return rowWithText(main.findViewById(R.id.chatsfRvChatHistories), R.id.chliTvDisplayName, name);
    }

    /** The unread count a chat row's badge shows; 0 when the badge is hidden. */
    static int badge(View row) {
        TextView badge = row.findViewById(R.id.chliTvBadgeCount);
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    /** Presses a row of a list as long as a long press takes. */
    static void longPress(RecyclerView list, View row) {
        press(list, row, ViewConfiguration.getLongPressTimeout() + 200);
    }

    /** Taps a row of a list with a finger (the list's touch listener sees it, not the row's click listener). */
    static void tap(RecyclerView list, View row) {
        press(list, row, 50);
        row.performClick();
        idle(200);
    }

    private static void press(RecyclerView list, View row, long ms) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms);
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** Chooses an item of the action mode (the contextual menu) a screen has open, as a tap on it does. */
    static void chooseAction(Object screen, int itemId) {
        try {
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (ActionMode.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    ActionMode mode = (ActionMode) field.get(screen);
                    assertTrue("the item is offered", mode.getMenu().findItem(itemId).isVisible());
                    mode.getMenu().performIdentifierAction(itemId, 0);
                    idle(300);
                    return;
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no action mode");
    }

    /** Taps the entry with that label in the popup menu on screen. */
    static void menuEntry(String label) {
        waitFor("the menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View row = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(300);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Ticks the contacts in the open contacts picker and confirms. */
    void pickAndConfirm(String... users) {
        waitFor("the contacts picker", ContactsPickerFragment::isPickerShowing);
        ListView list = main.findViewById(R.id.cpfListView);
        waitFor("contacts in the picker", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (String user : users) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (user.equals(((ChatHelper.Contact) list.getAdapter().getItem(i)).mobileNo)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        main.findViewById(R.id.cpfIbOK).performClick();
        idle(300);
    }
}
