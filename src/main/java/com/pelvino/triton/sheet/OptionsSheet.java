package com.pelvino.triton.sheet;

import android.content.Context;
import android.view.Gravity;

import com.pelvino.triton.dialog.PopupMenu2;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options for the open chat, shown as a PopupMenu2 at the bottom of the screen or, in
 * mode 0, in its middle. The choice goes to the listener bound with the options.
 */
public class OptionsSheet extends PopupMenu2 {

    public static class Options {
        public final List<PopupMenu2.MenuItem2> items = new ArrayList<>();
    }

    public interface Listener extends PopupMenu2.MenuListener {
    }

    public OptionsSheet(Context context) {
        super(context, -1, null, null);
    }

    public void setMode(int mode) {
        setGravity(mode == 0 ? Gravity.CENTER : Gravity.BOTTOM);
    }

    public void bind(Options options, Listener listener) {
        setItems(options.items, listener);
    }
}
