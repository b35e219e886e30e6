package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.ContactsFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.R;
import com.pelvino.triton.TabsFragment;

/**
 * Horizontal tab bar bound to a ViewPager. setItemSelected casts each tab to LinearLayout and
 * reads the icon at child 0 and the title at child 1, the order createTabView adds them.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private ViewPager viewPager;

    private SparseArray<String> contentDescriptions = new SparseArray<String>();

    private ViewPager.OnPageChangeListener pageChangeListener;

    private final TabStrip tabStrip;

    private int tabViewLayoutId;
    private int tabViewTextId;

    private boolean distributeEvenly;
    private int tabScrollOffset;
    private int[] icons;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        new Handler();
        selectedPosition = -1;

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);

        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        float density = getResources().getDisplayMetrics().density;
        // 24 dp in pixels, e.g. 72 px at density 3.0. It is kept as left space when scrolling to
        // any tab but the first.
        tabScrollOffset = (int) (24 * density);

        tabStrip = new TabStrip(context);
        // The strip is the only child. setFillViewport above stretches it to full width when the
        // tabs are narrower than the view.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout createTabView(Context context, int position, String tabTitle, String message) {
        LinearLayout tabView = new LinearLayout(context);


        // A fixed 55 dp height is used only when ScreenUtils.isNormalOrSmall is set. Otherwise
        // the tab fills the strip height.
        int h = (ScreenUtils.isNormalOrSmall ? ScreenUtils.dpToPx(55) : LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);

        tabView.setLayoutParams(lp);
        tabView.setOrientation(LinearLayout.VERTICAL);
        tabView.setGravity(Gravity.CENTER);
        ImageView iconView = new ImageView(context);

        int d =  ScreenUtils.dpToPx(28);

        iconView.setLayoutParams(new LinearLayout.LayoutParams(d, d));
        tabView.addView(iconView);
        // Icons are optional. Without them the icon view is GONE but still sits at child index 0.
        if (icons != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(getIconResId(position, false));
        } else {
            iconView.setVisibility(View.GONE);
        }
        TextView textView = new TextView(context);

        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp2);
        textView.setText(tabTitle);
        // With no icon, 10 dp top and bottom margins pad the title alone.
        if (icons == null) {
            final int margin = ScreenUtils.dpToPx(10);
            lp2.setMargins(0, margin, 0, margin);
        }

        tabView.addView(textView);
        // RECENT_COUNT labels the Recent tab and UNREAD_CHAT_HISTORY_COUNT the Chats tab. Titles
        // match case-insensitively, a count of zero or less adds nothing, and counts are read only
        // when tabs are built.
        int recentCount = AppPrefs.getGlobalInt("RECENT_COUNT", 0);
        int unreadChatCount = AppPrefs.getGlobalInt("UNREAD_CHAT_HISTORY_COUNT", 0);
        if (tabTitle.equalsIgnoreCase("Recent") && recentCount > 0) {
            textView.append(" (" + recentCount + ")");
        } else if (tabTitle.equalsIgnoreCase("Chats") && unreadChatCount > 0) {
            textView.append(" (" + unreadChatCount + ")");
        }

        return tabView;
    }

    private int getIconResId(int position, boolean selected) {
        // icons holds two entries per tab: normal at 2*position and selected at 2*position+1. For
        // example, tab 2 selected uses icons[5]. The array needs 2 * tab count entries or this
        // throws ArrayIndexOutOfBoundsException.
        int index = position * 2 + (selected ? 1 : 0);
        return icons[index];
    }


    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Read only in populateTabStrip, so it must be set before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Must be set before setViewPager so the tabs are built with a visible icon.
     */
    public void setIcons(final int[] icons) {
        this.icons = icons;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first makes a repeated call rebuild the tabs instead of appending.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new SlidingTabLayout.TabPageChangeListener());
            // Always passes true, so tabs come from createTabView and the branch using titleView
            // is not reached from here.
            populateTabStrip(true);
        }
    }

    private void populateTabStrip(boolean custom) {
        final PagerAdapter adapter = viewPager.getAdapter();

        // The pager must already have an adapter. getAdapter is dereferenced without a check.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView titleView = null;
            if (tabViewLayoutId != 0) {

                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextId);
            }

            if (tabView == null && custom) {
                tabView = createTabView(getContext(), i, adapter.getPageTitle(i) + "", "");
            }

            // Width 0 with weight 1 splits the strip width equally among the tabs.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            if (!custom) {
                titleView.setText(adapter.getPageTitle(i));

                titleView.setTextColor(MainActivity.getSelectedTabTitleColor());
            }

            // The same listener class handles a tap, which selects the page, and a long press,
            // which toggles the contacts sort.
            tabView.setOnClickListener(new TabClickListener(i, "" + adapter.getPageTitle(i)));
            tabView.setOnLongClickListener(new TabClickListener(i, "" + adapter.getPageTitle(i)));

            String desc = contentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Marks the pager's current page as selected at build time. setItemSelected below
            // applies the colors and icons.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
        setItemSelected(viewPager.getCurrentItem());
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Ignores calls made before tabs exist or with a position outside the strip.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // positionOffset is in pixels. For example, a tab at left 300 px with offset 80 gives
            // 380, minus a 72 px tabScrollOffset gives 308.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Only the first tab at rest scrolls flush to 0.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= tabScrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Stays -1 until the first selection, so a long press before then matches no tab.
     */
    private int selectedPosition;

    /**
     * Selected tab gets its selected icon, the main text color and bold; the others get light gray
     * and normal weight. The text appearance is set before setTypeface so the style cannot
     * override the bold choice.
     */
    private void setItemSelected(final int position) {
        selectedPosition = position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            LinearLayout wrapper = (LinearLayout) tabStrip.getChildAt(i);

            if (icons != null) {
                final ImageView imageView = (ImageView)wrapper.getChildAt(0);
                imageView.setImageResource(getIconResId(i, position == i));
            }

            final TextView textView = ((TextView)wrapper.getChildAt(1));
            textView.setTextColor(position == i ? MainActivity.getMainTextColor() : Color.LTGRAY);

            AppUtils.setTextAppearanceCompat(MainActivity.getInstance(),textView, R.style.FontMedium);
            textView.setTypeface(position == i ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Now that we've been attached, scroll to the correct position
        if (viewPager != null) {
            // Scrolling is applied once attached, bringing the strip to the pager's current page.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }


    public static interface TabColorizer {

    }

    private class TabClickListener implements OnClickListener, OnLongClickListener {
        private int tabIndex;

        public TabClickListener(int i, String name) {
            tabIndex = i;
        }

        @Override
        public void onClick(View v) {
            // Changes the page through TabsFragment and restyles the tabs at once instead of
            // waiting for onPageSelected.
            TabsFragment.getInstance().selectPage(tabIndex);
            setItemSelected(tabIndex);
        }

        @Override
        public boolean onLongClick(View v) {
            // Acts only on the tab that is already selected. Returning false otherwise leaves the
            // long press unconsumed.
            if (selectedPosition == tabIndex) {
                ContactsFragment.toggleSort();
                return true;
            }
            return false;
        }
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Converts the fraction to pixels of the current tab's width, e.g. 0.5 of a 180 px tab
            // is 90 px.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already keeps the strip positioned, so this
            // only moves it when idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }

            setItemSelected(position);
        }
    }
}
