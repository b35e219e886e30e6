package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the BuddyInfo state. The toolbar menu reaches it through getInstance() while
 * it is attached.
 */
public class ContactInfoFragment extends BaseFragment {

    private static ContactInfoFragment instance = null;

    public ContactInfoFragment() {
        contentType = ChatHelper.ScreenType.BuddyInfo;
    }

    public static ContactInfoFragment getInstance() {
        return instance;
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
