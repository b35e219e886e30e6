/*
 * Keeps the attached AttendantConsole screen in a static field: onAttach sets it, onDetach clears
 * it, and getInstance() returns it, or null before any attach and after it detaches.
 */
package com.pelvino.triton;

import android.content.Context;

/**
 * The screen MainActivity opens for the AttendantConsole state.
 */
public class AttendantConsoleFragment extends BaseFragment {

    private static AttendantConsoleFragment instance = null;

    public AttendantConsoleFragment() {
        contentType = ChatHelper.ScreenType.AttendantConsole;
    }

    public static AttendantConsoleFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared only while it is still this one, so a later instance that attached first keeps
        // its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDetach();
    }
}
