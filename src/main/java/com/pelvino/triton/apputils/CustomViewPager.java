/*
 * Blocks page swiping while the image on the current page is zoomed. Before each intercepted or
 * direct touch event it recomputes a paging flag, and when the flag is false the pager neither
 * intercepts nor handles the event. The current page's view is looked up by a tag equal to its
 * item index, and the status flag chooses which image view id to look for inside it.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.R;

/**
 * A class used to pass touch event to TouchImageView
 */
public class CustomViewPager extends ViewPager {

  private boolean pagingEnabled = true;

  private boolean isStatusFragment = false;

  public CustomViewPager(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  private void updatePagingState() {

    // The tag is the autoboxed page index, so page views must carry their position as an Integer
    // tag to be found.
    View view = findViewWithTag(getCurrentItem());

    TouchImageView iv;
    if (view != null) {
      iv = view.findViewById(isStatusFragment? R.id.ipfIvTouchImageView : R.id.ivciTouchImageView);
    } else {
      iv = null;
    }

    // A missing page view or a missing image also disables paging, not only a zoomed image.
    pagingEnabled = iv != null && !iv.isZoomed();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {

    // Every touch re-checks the current page, so paging comes back once the image is zoomed out.
    updatePagingState();
    if (pagingEnabled) {
      return super.onInterceptTouchEvent(event);
    } else {
      // Returning false leaves the gesture to the child view, so the image can pan instead of the
      // pager turning.
      return false;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    updatePagingState();
    if (pagingEnabled) {
      return super.onTouchEvent(event);
    } else {
      return false;
    }
  }

  public void setPagingEnabled(boolean pagingEnabled) {
    this.pagingEnabled = pagingEnabled;
  }

  public void setStatusFragment(boolean statusFragment) {
    isStatusFragment = statusFragment;
  }
}
