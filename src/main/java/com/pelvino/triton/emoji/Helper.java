/*
 * Provides the composer's emoji input through three nested classes. EmojiPopup builds a grid that
 * starts with SmileyUtils' recents, adds the face emojis not already among them, then every other
 * palette; a tap records the emoji as recent and passes it to the click listener. The popup
 * watches rootView's layout to learn when the soft keyboard opens, sizes itself to the keyboard's
 * height, and can defer showing until then. SmileyUtils is a process-wide singleton over a
 * preferences file, so recents outlast the process.
 */
package com.pelvino.triton.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji input of the chat composer: the edit text that takes emojis, the popup that offers the
 * registered emojis above the keyboard, and the list of recently used ones.
 */
public class Helper {

    /**
     * The composer's text field. Emojis are plain text in it.
     */
    public static class EmojiconEditText extends AppCompatEditText {

        public EmojiconEditText(Context context) {
            super(context);
        }

        public EmojiconEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * Recently used emojis, newest first, kept in the app's preferences.
     */
    public static class SmileyUtils {

        private static final String PREFS = "emoji_recents";
        private static final String KEY = "recents";
        /**
         * addRecent trims the list to this many entries, dropping the oldest.
         */
        private static final int MAX_RECENTS = 24;
        /**
         * Created on the first getInstance call and shared from then on.
         */
        private static SmileyUtils instance;
        private final SharedPreferences prefs;

        private SmileyUtils(Context context) {
            // The application context is used, so the static instance holds no activity.
            prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        /**
         * Synchronized so concurrent first calls cannot create two instances; the context passed
         * to any later call is ignored.
         */
        public static synchronized SmileyUtils getInstance(Context context) {
            if (instance == null) {
                instance = new SmileyUtils(context);
            }
            return instance;
        }

        public List<String> getRecents() {
            List<String> recents = new ArrayList<>();
            // Recents are stored as one string joined by newlines. Empty pieces are dropped, so a
            // missing key yields an empty list.
            for (String emoji : TextUtils.split(prefs.getString(KEY, ""), "\n")) {
                if (!emoji.isEmpty()) {
                    recents.add(emoji);
                }
            }
            return recents;
        }

        public void addRecent(String emoji) {
            // Removing before inserting at 0 moves an existing emoji to the front instead of
            // duplicating it. With [A, B, C], adding B gives [B, A, C]; with 24 stored, adding a
            // new one drops the 25th from the end.
            List<String> recents = getRecents();
            recents.remove(emoji);
            recents.add(0, emoji);
            while (recents.size() > MAX_RECENTS) {
                recents.remove(recents.size() - 1);
            }
            // apply writes to disk in the background, but the next getRecents already sees the new
            // value.
            prefs.edit().putString(KEY, TextUtils.join("\n", recents)).apply();
        }

        public void clearRecents() {
            prefs.edit().remove(KEY).apply();
        }
    }

    /**
     * A popup over the bottom of rootView with the recent and registered emojis and a backspace
     * key. It follows the soft keyboard: rootView's visible height tells whether it is open.
     */
    public static class EmojiPopup extends PopupWindow {

        public interface EmojiPopupEventListener {
            void onKeyboardOpen(int height);

            void onKeyboardClose();
        }

        public interface OnEmojiconClickedListener {
            void onEmojiconClicked(Emojicon emojicon);
        }

        public interface OnEmojiconBackspaceClickedListener {
            void onEmojiconBackspaceClicked(View view);
        }

        private final View rootView;
        private final Context context;
        private EmojiPopupEventListener eventListener;
        private OnEmojiconClickedListener emojiconClickedListener;
        private OnEmojiconBackspaceClickedListener backspaceClickedListener;
        /**
         * Last keyboard state seen by the layout listener; it starts closed.
         */
        private boolean keyboardOpen = false;
        /**
         * Set by showAtBottomPending while the keyboard is closed, and consumed when it opens.
         */
        private boolean pendingOpen = false;
        private int keyboardHeight = 0;

        /**
         * Only stores the views; setup must run before the popup has content or tracks the
         * keyboard.
         */
        public EmojiPopup(View rootView, Context context, boolean useSystemDefault) {
            super(context);
            this.rootView = rootView;
            this.context = context;
        }

        /**
         * Builds the content and starts following the keyboard.
         */
        public void setup() {
            Emojicon.loadRegistry();
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            TextView backspace = new TextView(context);
            backspace.setText("\u232B");
            backspace.setTextSize(24);
            backspace.setGravity(Gravity.END);
            backspace.setPadding(16, 8, 16, 8);
            backspace.setOnClickListener(view -> {
                if (backspaceClickedListener != null) {
                    backspaceClickedListener.onEmojiconBackspaceClicked(view);
                }
            });
            content.addView(backspace);
            // Recents are copied in first so they head the grid, and faces already among them are
            // skipped. Emojis from the other palettes are added without that check, so a recent
            // one from those palettes appears twice.
            final List<String> emojis = new ArrayList<>(SmileyUtils.getInstance(context).getRecents());
            for (Emojicon emojicon : EmojiPeople.faces) {
                if (!emojis.contains(emojicon.getEmoji())) {
                    emojis.add(emojicon.getEmoji());
                }
            }
            for (Emojicon[] palette : new Emojicon[][]{NatureEmojis.NATURE_EMOJIS, FoodEmojis.FOOD_EMOJIS,
                    EmojiSports.sports, TransportEmojis.TRANSPORT_EMOJIS, ObjectEmojis.OBJECT_EMOJIS, EmojiSymbols.symbols}) {
                for (Emojicon emojicon : palette) {
                    emojis.add(emojicon.getEmoji());
                }
            }
            GridView grid = new GridView(context);
            grid.setNumColumns(8);
            // The adapter and the click listener share the emojis list, so a grid position maps
            // straight to its emoji. The list is fixed at setup; later recents change the grid
            // only when setup runs again.
            grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, emojis));
            grid.setOnItemClickListener((parent, view, position, id) -> {
                String emoji = emojis.get(position);
                SmileyUtils.getInstance(context).addRecent(emoji);
                if (emojiconClickedListener != null) {
                    emojiconClickedListener.onEmojiconClicked(new Emojicon(emoji));
                }
            });
            // A height of 0 with weight 1 makes the grid fill whatever height the backspace row
            // leaves.
            content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(content);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Runs on every layout pass of rootView's tree; comparing against keyboardOpen makes
            // callbacks fire only when the state changes.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect visible = new Rect();
                    rootView.getWindowVisibleDisplayFrame(visible);
                    // For example, with a root height of 2000 and visible.bottom of 1200, hidden
                    // is 800, which exceeds 400, so the keyboard counts as open and the popup
                    // height becomes 800. With visible.bottom at 1880, hidden is 120 and it counts
                    // as closed.
                    int hidden = rootView.getRootView().getHeight() - visible.bottom;
                    // Less than a fifth of the screen hidden is the navigation bar, not a keyboard.
                    boolean open = hidden > rootView.getRootView().getHeight() / 5;
                    if (open == keyboardOpen) {
                        return;
                    }
                    keyboardOpen = open;
                    if (open) {
                        keyboardHeight = hidden;
                        setHeight(keyboardHeight);
                        if (eventListener != null) {
                            eventListener.onKeyboardOpen(keyboardHeight);
                        }
                        // A show deferred by showAtBottomPending happens here, once the height is
                        // known.
                        if (pendingOpen) {
                            pendingOpen = false;
                            showAtBottom();
                        }
                    } else if (eventListener != null) {
                        eventListener.onKeyboardClose();
                    }
                }
            });
        }

        public boolean isKeyboardOpen() {
            return keyboardOpen;
        }

        /**
         * Shows at once, even before the keyboard has set the height.
         */
        public void showAtBottom() {
            showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }

        /**
         * Shows the popup once the keyboard has opened, or at once when it already is.
         */
        public void showAtBottomPending() {
            if (keyboardOpen) {
                showAtBottom();
            } else {
                pendingOpen = true;
            }
        }

        public void setEventListener(EmojiPopupEventListener listener) {
            this.eventListener = listener;
        }

        public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
            this.emojiconClickedListener = listener;
        }

        public void setOnBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
            this.backspaceClickedListener = listener;
        }
    }
}
