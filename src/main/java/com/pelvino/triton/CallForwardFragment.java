/*
 * Keeps the attached CallFeatures screen in a static field, set before the base onAttach runs and
 * cleared in onDetach, so getInstance() returns it or null.
 */
package com.pelvino.triton;

import android.content.Context;

/**
 * The screen MainActivity opens for the CallFeatures state.
 */
public class CallForwardFragment extends BaseFragment {

    private static CallForwardFragment instance = null;

    public CallForwardFragment() {
        contentType = ChatHelper.ScreenType.CallFeatures;
    }

    public static CallForwardFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // A later instance may already have replaced this one; its reference is left as it is.
        if (instance == this) {
            instance = null;
        }
        super.onDetach();
    }
}
