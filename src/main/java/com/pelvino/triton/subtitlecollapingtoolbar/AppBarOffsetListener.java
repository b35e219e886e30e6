/*
 * Maps each vertical offset the app bar reports to EXPANDED (offset 0), COLLAPSED (scrolled
 * through its whole range) or IDLE (anywhere in between), and calls onStateChanged only when that
 * state differs from the last one. A drag through the middle therefore reports IDLE once, not once
 * per offset.
 */
package com.pelvino.triton.subtitlecollapingtoolbar;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns the app bar's offsets into states and reports each change of state once.
 */
public abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    public enum AppBarState {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts at IDLE, so a first offset in the middle reports nothing, while a first offset of 0
     * reports EXPANDED.
     */
    private AppBarState state = AppBarState.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        AppBarState newState;

        if (verticalOffset == 0) {
            newState = AppBarState.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            newState = AppBarState.COLLAPSED;
        } else {
            newState = AppBarState.IDLE;
        }

        if (newState != state) {
            state = newState;
            onStateChanged(appBarLayout, newState);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarState state);
}
