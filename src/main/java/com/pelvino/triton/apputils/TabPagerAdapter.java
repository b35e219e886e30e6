/*
 * Supplies the pages and titles of a tabbed pager, choosing the fragments by the screen type
 * passed in. For ProfileGallery, positions 0 and 1 are GalleryFragment pages with selection mode
 * on only at 0. For any other type, positions 0 to 4 map to the calls, status, chats and call
 * manager fragments. Titles and page count come straight from the caller.
 */
package com.pelvino.triton.apputils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvino.triton.CallManager;
import com.pelvino.triton.CallsFragment;
import com.pelvino.triton.CallsFragment2;
import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.ChatsFragment;
import com.pelvino.triton.GalleryFragment;
import com.pelvino.triton.mystatus.MyStatusListFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final CharSequence[] titles;
    private final int count;
    private final ChatHelper.ScreenType type;

    public TabPagerAdapter(FragmentManager fm, ChatHelper.ScreenType type, CharSequence[] titles, int count) {
        // Behavior 1 is FragmentStatePagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT: only
        // the visible page is resumed.
        super(fm, 1);

        this.type = type;
        this.titles = titles;
        this.count = count;
    }

    private Fragment createProfileFragment(int position) {
        Fragment result = null;
        GalleryFragment fragment;
        switch (position) {
            case 0:
            case 1:
                fragment = new GalleryFragment();
                fragment.setSelectMode(position == 0);
                result = fragment;

                break;
        }

        return result;
    }

    @Override
    public int getCount() {
        // The caller's count is trusted; positions beyond those getItem handles (2 for the
        // gallery, 5 otherwise) get null.
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No bounds check: a position past the end of titles throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override 
    public Fragment getItem(int position) {
        if (type == ChatHelper.ScreenType.ProfileGallery) {
            Fragment fragment = createProfileFragment(position);
            // A null from the gallery branch falls through to the null return at the end.
            if (fragment != null) return fragment;
        } else {
            switch (position) {
                case 0:
                    return new CallsFragment();
                case 1:
                    return new CallsFragment2();
                case 2:
                    return new MyStatusListFragment();
                case 3:
                    return new ChatsFragment();
                case 4:
                    return new CallManager();
            }
        }
        return null;
    }
}
