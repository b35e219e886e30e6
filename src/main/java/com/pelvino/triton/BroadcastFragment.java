package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the Broadcast state. The back key reaches it through getInstance() while it
 * is open.
 */
public class BroadcastFragment extends BaseFragment {

    private static BroadcastFragment instance = null;

    public BroadcastFragment() {
        contentType = ChatHelper.ScreenType.Broadcast;
    }

    public static BroadcastFragment getInstance() {
        return instance;
    }

    public static boolean isOpen() {
        return instance != null && instance.isVisible();
    }

    /**
     * Nothing on this screen takes the back press, so it always goes to the previous screen.
     */
    public boolean handleBack() {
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
