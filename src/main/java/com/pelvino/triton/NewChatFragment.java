package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the NewChat state. The toolbar menu reaches it through getInstance() while it
 * is attached and visible.
 */
public class NewChatFragment extends BaseFragment {

    private static NewChatFragment instance = null;

    public NewChatFragment() {
        contentType = ChatHelper.ScreenType.NewChat;
    }

    public static NewChatFragment getInstance() {
        return instance;
    }

    public static boolean isNewChatVisible() {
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
