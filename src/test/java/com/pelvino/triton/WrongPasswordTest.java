package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/**
 * Signing in from the start with a wrong password: the form stays and shows the server's reason.
 */
public class WrongPasswordTest extends AppTestBase {

    @Test
    public void wrongPasswordShowsItsError() {
        start(true);
        typeSignIn(ALICE, "not-her-password");

        TextView status = main.findViewById(R.id.regfTvStatus);
        waitFor("the error", () -> status.getText().toString().startsWith("Invalid"));
        assertEquals("Invalid username or password", status.getText().toString());
        assertTrue(RegistrationFragment.isActive());
    }
}
