/*
 * Single shared instance of a tab colorizer with no members of its own, reached through INSTANCE.
 */
package com.pelvino.triton;

import com.pelvino.triton.apputils.SlidingTabLayout;

public final class DefaultTabListener implements SlidingTabLayout.TabColorizer {

    public static final DefaultTabListener INSTANCE = new DefaultTabListener();
    private DefaultTabListener() {
    }
}
