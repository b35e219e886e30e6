package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the CallDetails state. The back key reaches it through getInstance().
 */
public class CallDetailsFragment extends BaseFragment {

    private static CallDetailsFragment instance = null;

    public CallDetailsFragment() {
        contentType = ChatHelper.ScreenType.CallDetails;
    }

    public static CallDetailsFragment getInstance() {
        return instance;
    }

    /**
     * Nothing on this screen takes the back press, so it always goes to the previous screen.
     */
    public boolean handleBackPress() {
        return false;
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
