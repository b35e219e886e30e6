package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the ContactEdit state. The toolbar menu reaches it through getInstance()
 * while it is attached.
 */
public class ContactEditFragment extends BaseFragment {

    private static ContactEditFragment instance = null;

    public ContactEditFragment() {
        contentType = ChatHelper.ScreenType.ContactEdit;
    }

    public static ContactEditFragment getInstance() {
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
