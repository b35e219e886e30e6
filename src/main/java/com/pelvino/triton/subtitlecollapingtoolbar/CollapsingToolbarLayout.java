/*
 * Extends Material's CollapsingToolbarLayout with setSubtitle, which passes the subtitle to every
 * direct Toolbar child. The three constructors only hand their arguments to the superclass.
 */
package com.pelvino.triton.subtitlecollapingtoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * Material's collapsing toolbar with a subtitle, which is shown by the Toolbar it holds.
 */
public class CollapsingToolbarLayout extends com.google.android.material.appbar.CollapsingToolbarLayout {

    public CollapsingToolbarLayout(Context context) {
        super(context);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only direct children are searched, so a Toolbar nested inside another child view is not
     * updated. With no Toolbar child the call does nothing, and with several each one gets the
     * subtitle.
     */
    public void setSubtitle(CharSequence subtitle) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof Toolbar) {
                ((Toolbar) child).setSubtitle(subtitle);
            }
        }
    }
}
