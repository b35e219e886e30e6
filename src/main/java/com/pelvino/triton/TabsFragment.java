/*
 * Hosts a ViewPager with sliding tabs: a two-page gallery (Media, Files) when contentType is
 * ProfileGallery, otherwise the main tabbed layout. setTab sets contentType before the view is
 * built, because onCreateView uses it to pick the adapter and the starting page. selectTab maps
 * screen types to page indexes and selectPage maps indexes back to types. Swiping reports the
 * chosen tab to MainActivity, or opens the new-chat menu on the first page. A static instance set
 * in onAttach gives other code access to the fragment.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.pelvino.triton.ChatHelper.ScreenType;
import com.pelvino.triton.apputils.SlidingTabLayout;
import com.pelvino.triton.apputils.TabPagerAdapter;

public class TabsFragment extends BaseFragment {

    private final CharSequence tabTitles[] = new CharSequence[]{"Conference", "Recent", "Contacts", "Chats", "Map"};
    private final CharSequence galleryTabTitles[] = new CharSequence[]{"Media", "Files"};


    private SlidingTabLayout tabLayout;
    private ViewPager pager;
    private static TabsFragment instance = null;

    public static TabsFragment getInstance(){
        return instance;
    }

    /**
     * Relies on pager already having its adapter, so it must run after setAdapter in onCreateView.
     */
    private void selectDefaultTab() {
        selectTab(contentType);
    }

    private static void setInstance(TabsFragment inst){
        instance = inst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tabs_fragment, container, false);
        // Page count for the main layout; selectTab and selectPage address only indexes 0 to 3.
        int tabSize = 4;
        // Create an adapter that knows which fragment should be shown on each page
        TabPagerAdapter adapter = contentType == ScreenType.ProfileGallery ? new TabPagerAdapter(MainActivity.getInstance().getSupportFragmentManager(), contentType, galleryTabTitles, 2)
                : new TabPagerAdapter(MainActivity.getInstance().getSupportFragmentManager(), contentType, tabTitles, tabSize);

        pager = view.findViewById(R.id.pager);

        // Bind the tabs to the ViewPager
        tabLayout = view.findViewById(R.id.tabs);
        pager.setAdapter(adapter);
        tabLayout.setBackgroundColor(MainActivity.getSecondaryColor());
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(pager);
        tabLayout.setCustomTabColorizer(DefaultTabListener.INSTANCE);
        // Page changes are ignored in gallery mode. Otherwise page 0 opens the new-chat menu,
        // pages 1 to 3 report Calls, Contacts or Chats to MainActivity, and any other index does
        // nothing.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(contentType != ScreenType.ProfileGallery) {
                    switch (position) {
                        case 0: // new chat
                            MainActivity.getInstance().showNewChatMenu(true);
                            break;
                        case 1: // calls
                            MainActivity.getInstance().selectTab(ScreenType.Calls);
                            break;
                        case 2: // contacts
                            MainActivity.getInstance().selectTab(ScreenType.Contacts);
                            break;
                        case 3: // chats
                            MainActivity.getInstance().selectTab(ScreenType.Chats);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Starting page follows contentType; for example, Calls opens page 1, and a type with no
        // case in selectTab leaves the pager on its first page.
        selectDefaultTab();

        return view;
    }

    @Override
    public void onPause() {
        // Closes the new-chat menu that page 0 may have opened before the fragment pauses.
        MainActivity.getInstance().showNewChatMenu(false);
        super.onPause();
    }

    /**
     * Gallery mode uses the index directly. The main layout closes the new-chat menu, then maps
     * the index to a type. selectPage(1) becomes Calls, which selects page 1; an unknown index
     * such as 7 falls back to Contacts, which selects page 2.
     */
    public void selectPage(int index) {
        if(contentType == ScreenType.ProfileGallery) {
            pager.setCurrentItem(index);
        } else {
            MainActivity.getInstance().showNewChatMenu(false);
            switch (index) {
                case 0:
                    selectTab(ScreenType.Conferences);
                    break;
                case 1: // calls
                    selectTab(ScreenType.Calls);
                    break;
                case 2: // contacts
                    selectTab(ScreenType.Contacts);
                    break;
                case 3: // chats
                    selectTab(ScreenType.Chats);
                    break;
                default:
                    selectTab(ScreenType.Contacts);
                    break;
            }
        }
    }

    /**
     * Only stores the type; the page changes when onCreateView calls selectDefaultTab, or on a
     * later selectTab call.
     */
    public void setTab(ScreenType type) {
        this.contentType = type;
    }

    /**
     * Chats maps to page 3 and Contacts to page 2. Types without a case leave the page unchanged.
     * pager is set only in onCreateView, so this method needs the view to exist.
     */
    public void selectTab(ScreenType type) {
        switch(type){
            case Conferences:
            case ProfileGallery:
                pager.setCurrentItem(0);
                break;
            case Calls:
                pager.setCurrentItem(1);
                break;
            case Chats:
                pager.setCurrentItem(3);
                break;
            case Contacts:
                pager.setCurrentItem(2);
                break;
        };
    }

    @Override
    public void onAttach(Context context) {
        // Published before super.onAttach, so getInstance returns this fragment from attachment
        // onward.
        setInstance(this);
        super.onAttach(context);
    }
}
