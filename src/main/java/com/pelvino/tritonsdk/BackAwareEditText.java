/*
 * An EditText that, when the back key is released before the input method sees it, passes itself
 * and its current text to an optional listener, then hands the event to normal key dispatch.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

final class BackAwareEditText extends EditText {

    private BackKeyListener listener;

    public interface BackKeyListener {
        void onBackKey(BackAwareEditText view, String text);
    }

    public BackAwareEditText(Context context) {
        super(context);
    }

    public void setListener(BackKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP triggers the listener, so one back press notifies once, not on both down
        // and up.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                &&  (event.getAction() == KeyEvent.ACTION_UP)) {

            if(listener != null) {
                listener.onBackKey(this, getText().toString());
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
