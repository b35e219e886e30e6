package com.pelvino.triton.mystatus;

import com.pelvino.triton.BaseFragment;
import com.pelvino.triton.ChatHelper;

/**
 * The screen MainActivity opens for the MyStatusDetails state, given the status it is about.
 */
public class MyStatusDetailsFragment extends BaseFragment {

    private ChatHelper.MyStatusItem status;

    public MyStatusDetailsFragment() {
        contentType = ChatHelper.ScreenType.MyStatusDetails;
    }

    /**
     * Anything other than a status item leaves the screen without one.
     */
    public void setStatus(Object input) {
        status = input instanceof ChatHelper.MyStatusItem ? (ChatHelper.MyStatusItem) input : null;
    }
}
