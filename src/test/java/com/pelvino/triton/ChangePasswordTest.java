package com.pelvino.triton;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/**
 * I1: Alice changes her password from her profile; the server (the engine stand-in) then takes the
 * new password and no longer the old one.
 */
public class ChangePasswordTest extends AppTestBase {

    @Test
    public void passwordIsChanged() {
        signIn();
        PresenceTest.openProfile(main).findViewById(R.id.profilefLlChangePassword).performClick();
        waitFor("the password form", () -> InputFragment.getInstance() != null && InputFragment.getInstance().isCurrentlyActive());

        ((EditText) main.findViewById(R.id.inputfEtOldPassword)).setText("alice-pass-1");
        ((EditText) main.findViewById(R.id.inputfEtNewPassword)).setText("alice-pass-9");
        ((EditText) main.findViewById(R.id.inputfEtConfirmPassword)).setText("alice-pass-9");
        main.findViewById(R.id.inputfBtnOK).performClick();
        waitFor("the new password on the server", () -> EngineStandIn.takesPassword(ALICE, "alice-pass-9"));
        assertFalse(EngineStandIn.takesPassword(ALICE, "alice-pass-1"));
    }
}
