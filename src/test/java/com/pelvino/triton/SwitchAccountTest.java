package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelvino.tritonsdk.Moca;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A new registration from the menu: the SDK is deactivated and Bob signs in through the form; then
 * "Login as" on the Contacts tab switches back to Alice's stored login without her password.
 */
public class SwitchAccountTest extends AppTestBase {

    @Test
    public void newRegistrationThenLoginAsTheStoredAccount() {
        signIn();

        shadowOf(main).clickMenuItem(R.id.action_new_registration);
        typeSignIn(BOB, "bob-pass-22");
        waitFor("Bob signed in", () -> BOB.equals(MainActivity.accountInfo.mobileNo) && TritonMocaListener.getInstance().isRegistered());

        main.findViewById(R.id.cmTabTvContacts).performClick();
        waitFor("the Contacts tab", ContactsFragment::isContactsVisible);
        shadowOf(main).clickMenuItem(R.id.action_registered_numbers);
        AlertDialog loginAs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, loginAs.getListView().getCount());
        shadowOf(loginAs).clickOnItem(0);

        waitFor("Alice signed in again", () -> ALICE.equals(MainActivity.accountInfo.mobileNo) && TritonMocaListener.getInstance().isRegistered());
        // Her name comes back from the stored login: the user part, not her password's MD5.
        assertEquals("alice", Moca.instance().getProfileDisplayName());
    }
}
