/*
 * Base for the app's screen fragments: each subclass sets contentType in its constructor, onCreate
 * casts the host activity to OnFragmentSelectedListener and reports that type to it, and onStart
 * and onStop flip a resumed flag. The static lastSelectedType is shared by every instance and can
 * also be set from outside through setLastSelectedType. onStart records the started fragment's
 * type there unless it is one of five list screens, and isCurrentlyActive and isSelected read
 * these values.
 */
package com.pelvino.triton;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The base class for the app's Fragments. The hosting activity is told which screen is selected.
 */
public class BaseFragment extends Fragment {

    // last selected screen type
    private static ChatHelper.ScreenType lastSelectedType = ChatHelper.ScreenType.None;

    /**
     * Each subclass constructor overwrites this; onCreate and onStart read it, so it must be set
     * before the fragment is created.
     */
    protected ChatHelper.ScreenType contentType = ChatHelper.ScreenType.None;

    /**
     * A callback interface that the hosting activity must implement.
     */
    public interface OnFragmentSelectedListener {
        void onFragmentSelected(ChatHelper.ScreenType screenType);
    }

    protected OnFragmentSelectedListener listener;
    private boolean isResumed = false;

    public static void setLastSelectedType(ChatHelper.ScreenType type) {

        lastSelectedType = type;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        final FragmentActivity activity = getActivity();
        try {
            listener = (OnFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentSelectedListener");
        }

        // Reported inside onCreate, so the host learns the screen type before any view of this
        // fragment is created.
        listener.onFragmentSelected(contentType);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu( final Menu menu,  final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {

        super.onStart();

        isResumed = true;

        // For example, starting a ChatInfo fragment stores ChatInfo, while starting a Chats
        // fragment leaves the previous value in place.
        switch (contentType) {

            case Chats:
            case Contacts:
            case Calls:
            case Conferences:
            case MyStatusList:
                // these screens are not recorded as lastSelectedType
                break;

            default:
                lastSelectedType = contentType;
                break;
        }
    }

    @Override
    public void onStop() {

        isResumed = false;

        super.onStop();
    }

    /**
     * Both paths return isResumed, so the result only says whether the fragment is between onStart
     * and onStop or was marked resumed through setResumed.
     */
    public boolean isCurrentlyActive() {

        if ( isResumed && lastSelectedType == contentType ) {
            return true;
        }

        return isResumed;
    }

    /**
     * True on a match with this fragment's own type or with the last recorded one; e.g. a Status
     * fragment asked about ChatInfo gets true only while ChatInfo is the stored lastSelectedType.
     */
    public boolean isSelected(ChatHelper.ScreenType screenType) {

        if ( screenType == contentType ) {
            return true;
        }

        return (screenType == lastSelectedType);
    }

    /**
     * Lets callers set the resumed flag outside the onStart and onStop lifecycle calls.
     */
    public void setResumed(boolean resumed) {

        isResumed = resumed;
    }
}
