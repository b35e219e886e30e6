/*
 * Wires an EmojiPopup to one or more EmojiconEditText fields and an icon button. The constructor
 * attaches the fields, builds the popup and calls setupPopup. setupPopup routes emoji clicks and
 * keyboard open and close events to the EmojiInputListener, and turns backspace clicks into a
 * synthetic delete key on the tracked field. editText tracks whichever attached field last gained
 * focus and falls back to the first one attached. togglePopup shows the popup and swaps the button
 * to the keyboard icon; the popup's dismiss listener swaps it back.
 */
package com.pelvino.triton.emoji.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.emoji.Emojicon;
import com.pelvino.triton.emoji.Helper.EmojiPopup;
import com.pelvino.triton.emoji.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Emoji popup controller used to setup popup window
 */
public class EmojiPopupController implements View.OnFocusChangeListener {

    /**
     * Marker that Emojicon.parseText strips from live message text to find the emoji.
     */
    public static final String EMOJI_PREFIX = "[" + MainActivity.getAppNameVariant(1) + "_app_emoji]";

    private EmojiInputListener listener;

    private EmojiconEditText editText;
    private final Context context;
    private final List<EmojiconEditText> editTexts = new ArrayList<>();
    private final EmojiPopup popup;
    private boolean visible = false;
    private int keyboardIcon = R.drawable.ic_action_keyboard;
    private int smileyIcon = R.drawable.smiley;
    private ImageView iconView;

    /**
     * Constructor
     *
     * @param context     Context
     * @param rootView    Root view the popup is attached to
     * @param editText    Edit text that receives the emoji input
     * @param emojiButton Button whose icon switches between smiley and keyboard
     */
    public EmojiPopupController(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        // attach must run before setupPopup, which takes editTexts.get(0) when no field has gained
        // focus yet. The popup must also exist before setupPopup uses it.
        this.iconView = emojiButton;
        this.context = context;
        attach(editText);
        popup = new EmojiPopup(rootView, context, visible);
        setupPopup();
    }

    private void setIconResource(ImageView iconView, int keyboard_icon_id) {
        if (iconView != null) {
            iconView.setImageResource(keyboard_icon_id);
        }
    }


    private void restoreSmileyIcon() {
        setIconResource(iconView, smileyIcon);
    }


    private void insertEmoji(Emojicon emojicon) {
        if (null == emojicon) {
            return;
        }

        // Emoji are handed to the listener rather than written into the field, so setListener is
        // expected to be called before the first click.
        listener.onEmojiconClicked(emojicon);
    }

    private void sendBackspace(View v) {
        // Action 0 is ACTION_DOWN with KEYCODE_DEL. The event goes to the tracked field, not to
        // the clicked view v.
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
    }

    public void attach(EmojiconEditText... editTexts) {

        Collections.addAll(this.editTexts, editTexts);
        for (EmojiconEditText editText : editTexts) {
            // This replaces any focus listener the field already had, so that focus changes update
            // editText.
            editText.setOnFocusChangeListener(this);
        }
    }


    /**
     * Dismiss the popup window.
     */
    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Set up the popup window.
     */
    public void setupPopup() {

        if (editText == null) {
            editText = editTexts.get(0);
        }

        popup.setup();
        popup.setOnDismissListener(() -> restoreSmileyIcon());

        popup.setEventListener(new EmojiPopup.EmojiPopupEventListener() {
            @Override
            public void onKeyboardOpen(int height) {
                if (listener != null) {
                    listener.onKeyboardOpened();
                }
            }

            @Override
            public void onKeyboardClose() {
                if (listener != null) {
                    listener.onKeyboardClosed();
                }
                // Closing the soft keyboard also dismisses an open popup.
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });

        popup.setOnEmojiconClickedListener(emojicon -> insertEmoji(emojicon));

        popup.setOnBackspaceClickedListener(view -> sendBackspace(view));
    }

    public void setListener(EmojiInputListener listener) {
        this.listener = listener;
    }

    /**
     * Show the popup window, opening the soft keyboard first if it is closed.
     */
    public void togglePopup() {

        if (editText == null) {
            editText = editTexts.get(0);
        }

        if (popup.isKeyboardOpen()) {
            popup.showAtBottom();
        } else {
            // With the keyboard closed, the field is focused and the soft keyboard requested
            // before the popup is asked for a pending bottom show.
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            popup.showAtBottomPending();
        }

        setIconResource(iconView, keyboardIcon);
    }

    /**
     * Toggle visibility of the popup window.
     */
    public void toggleVisibility() {
        if (!popup.isShowing()) {
            togglePopup();
        } else {
            dismissPopup();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus loss is ignored, so editText keeps the last focused field.
        if (hasFocus && v instanceof EmojiconEditText) {
            editText = (EmojiconEditText) v;
        }
    }


    /**
     * Implemented by the host to receive keyboard state and clicked emoji. All three methods are
     * called from the popup callbacks set in setupPopup.
     */
    public interface EmojiInputListener{
        void onKeyboardOpened();
        void onKeyboardClosed();
        void onEmojiconClicked(Emojicon emojicon);

    }

}
