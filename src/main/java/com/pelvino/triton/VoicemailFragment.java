package com.pelvino.triton;

import android.content.Context;

/**
 * The screen behind the Voicemail state. The toolbar search reaches it through getInstance()
 * once it exists.
 */
public class VoicemailFragment extends BaseFragment {

    private static VoicemailFragment instance = null;

    public VoicemailFragment() {
        contentType = ChatHelper.ScreenType.Voicemail;
    }

    public static VoicemailFragment getInstance() {
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * The screen lists nothing of its own, so a search leaves it as it is.
     */
    public void search(boolean isSearching, String query) {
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
