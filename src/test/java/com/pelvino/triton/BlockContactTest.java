package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * G3: Alice blocks Bob from his profile after the confirmation; the server (the engine stand-in)
 * takes it and the app's contact is blocked.
 */
public class BlockContactTest extends AppTestBase {

    @Test
    public void contactIsBlockedFromItsProfile() {
        signIn();
        ExpandableListView list = ContactsTest.openContactsTab(main);
        int bob = ContactsTest.names(list).indexOf("Bob");
        list.performItemClick(null, bob, bob);
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, ContactsTest.started(BuddyProfileActivity.class)).setup().get();
        idle(500);

        profile.findViewById(R.id.bpfLlBlockContact).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Bob blocked", () -> AppController.getInstance().findContact(BOB).isBlocked);
        waitFor("the profile offering to unblock", () -> "UNBLOCK".contentEquals(((TextView) profile.findViewById(R.id.bpfTvBlockContact)).getText()));
    }
}
