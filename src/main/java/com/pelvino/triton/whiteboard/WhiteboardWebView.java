/*
 * A WebView for whiteboard content whose scrolling can be switched on and off, and which records
 * each scroll position on the current whiteboard session.
 */
package com.pelvino.triton.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.pelvino.triton.ChatHelper;

public class WhiteboardWebView extends WebView {
    private boolean scrollable = false;

    public WhiteboardWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // When scrolling is on, the offsets passed in are saved on the item for
        // WhiteboardFragment.currentWbId before the normal handling. When off, it returns false
        // without calling super, so this call moves nothing.
        if (scrollable) {
            ChatHelper.WhiteboardItem w = WhiteboardFragment.findWbSession(WhiteboardFragment.currentWbId);
            w.scrollX = scrollX;
            w.scrollY = scrollY;

            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        return false;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        // Overscroll effects and both scrollbars follow the same flag, so a locked view shows no
        // scroll hints.
        setOverScrollMode(scrollable ? WebView.OVER_SCROLL_ALWAYS : WebView.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(this.scrollable);
        setHorizontalScrollBarEnabled(this.scrollable);
    }

}
