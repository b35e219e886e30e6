package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the MyName state. The toolbar menu reaches it through getInstance() while it
 * is attached and visible.
 */
public class PhoneListFragment extends BaseFragment {

    private static PhoneListFragment instance = null;

    public PhoneListFragment() {
        contentType = ChatHelper.ScreenType.MyName;
    }

    public static PhoneListFragment getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return instance != null && instance.isVisible();
    }

    @Override
    public void onAttach(Context context) {
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if (instance == this) {
            instance = null;
        }
        super.onDetach();
    }
}
