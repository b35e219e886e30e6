package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.pelvino.tritonsdk.Moca;

import org.junit.Test;

/**
 * Alice renames herself from her profile; the server (the engine stand-in) takes the new name
 * and the SDK reports it back. After she signs out and in again in a new app process, the name
 * comes back from the device's store. Bob, signing in after her, gets his own name, and she hers.
 */
public class RenameProfileTest extends AppTestBase {

    @Test
    public void displayNameIsChanged() throws ReflectiveOperationException {
        signIn();
        PresenceTest.openProfile(main).findViewById(R.id.profilefIvEditDisplayName).performClick();
        waitFor("the name input", () -> InputFragment.getInstance() != null && InputFragment.getInstance().isCurrentlyActive());

        ((EditText) main.findViewById(R.id.inputfEtInputText)).setText("Alice Liddell");
        main.findViewById(R.id.inputfBtnOK).performClick();
        waitFor("the new name from the server", () -> "Alice Liddell".equals(Moca.instance().getProfileDisplayName()));
        assertEquals("Alice Liddell", MainActivity.accountInfo.displayName);

        // Each sign-in after a sign-out and a new start reads the name stored for that account.
        for (String[] login : new String[][] {{ALICE, "alice-pass-1", "Alice Liddell"}, {BOB, "bob-pass-22", "bob"}, {ALICE, "alice-pass-1", "Alice Liddell"}}) {
            LogoutTest.logOut(main);
            restart();
            typeSignIn(login[0], login[1]);
            waitFor("the Chats tab", ChatsFragment::isActive);
            assertEquals(login[2], Moca.instance().getProfileDisplayName());
        }
    }
}
