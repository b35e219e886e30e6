package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the ContactDetails state. The toolbar menu reaches it through getInstance()
 * while it is attached and visible.
 */
public class ContactDetailsFragment extends BaseFragment {

    private static ContactDetailsFragment instance = null;

    public ContactDetailsFragment() {
        contentType = ChatHelper.ScreenType.ContactDetails;
    }

    public static ContactDetailsFragment getInstance() {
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
