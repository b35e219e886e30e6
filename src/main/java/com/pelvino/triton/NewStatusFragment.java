package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the NewStatus state. The toolbar menu reaches it through getInstance() while
 * it is attached.
 */
public class NewStatusFragment extends BaseFragment {

    private static NewStatusFragment instance = null;

    public NewStatusFragment() {
        contentType = ChatHelper.ScreenType.NewStatus;
    }

    public static NewStatusFragment getInstance() {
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
