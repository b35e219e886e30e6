package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.dialog.PopupMenu2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calls as Alice makes and takes them: signed in with the microphone and camera granted, the
 * contacts picker, the call view's status line and its option strip.
 */
public abstract class CallTestBase extends AppTestBase {

    /**
     * Alice signed in. The keyguard counts as locked: a call's screen flags ask to dismiss it with
     * no callback, which Robolectric only accepts on a locked keyguard.
     */
    MainActivity signInForCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        return signIn();
    }

    /** Ticks the contacts in the open contacts picker. */
    void pick(String... users) {
        waitFor("the contacts picker", ContactsPickerFragment::isPickerShowing);
        ListView list = main.findViewById(R.id.cpfListView);
        waitFor("contacts in the picker", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (String user : users) {
            int found = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (user.equals(((ChatHelper.Contact) list.getAdapter().getItem(i)).mobileNo)) {
                    found = i;
                }
            }
            if (found < 0) {
                throw new AssertionError(user + " is not in the picker");
            }
            list.performItemClick(null, found, found);
        }
    }

    /** From the Conference tab, an audio conference with the contacts picked, up to connected. */
    ChatHelper.CallInfo startConference(String... users) {
        return startConference(false, users);
    }

    ChatHelper.CallInfo startConference(boolean video, String... users) {
        main.findViewById(R.id.cmTabTvConference).performClick();
        waitFor("the Conference tab", CallsFragment::isShowing);
        ListView actions = main.findViewById(R.id.callsfLvCalls);
        int start = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if ((video ? "video" : "audio").equals(((ChatHelper.CallLogEntry) actions.getAdapter().getItem(i)).getShortcutKey(true))) {
                start = i;
            }
        }
        actions.performItemClick(null, start, start);
        pick(users);
        main.findViewById(R.id.cpfIbOK).performClick();
        waitFor("the conference connected", () -> CallViewFragment.isCallActive("") && status().equals("connected"));
        return shownCall();
    }

    /** Taps an option of the call view's strip: mute, speaker, add party, dtmfkeypad or hang. */
    void option(String key) {
        GridView grid = main.findViewById(R.id.cveoGridView);
        waitFor("the option strip", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((PopupMenu2.MenuItem2) grid.getAdapter().getItem(i)).key)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no option " + key);
    }

    /** Opens the call view's More Options and taps the entry with that label. */
    void moreOption(String label) {
        option("add party");
        menuEntry(label);
    }

    /** Taps the entry with that label in the menu on screen. */
    void menuEntry(String label) {
        waitFor("the menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        if (view.getParent() == null) {
            throw new AssertionError("no entry " + text);
        }
        return null;
    }

    /** The call view drops a tap within 750 ms (wall clock) of its creation or its last tap. */
    static void pause() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The call view's status line. */
    String status() {
        TextView status = main.findViewById(R.id.callvfTvStatus);
        return status == null ? "" : status.getText().toString();
    }

    /** The call the call view shows. */
    static ChatHelper.CallInfo shownCall() {
        return AppController.getInstance().findCall(CallViewFragment.getCurrentCallId(), null);
    }
}
