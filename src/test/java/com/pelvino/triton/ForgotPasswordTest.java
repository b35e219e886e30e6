package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Forgot password from the sign-in form: InputFragment's request goes over HTTP to the REST
 * stand-in on this machine, which answers from the accounts it holds; the outcome is shown.
 */
public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void forgotPasswordIsAnsweredByTheServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            restUrl = "http://localhost:" + free.getLocalPort() + "/";
        }
        start(true);
        waitFor("the sign-in form", RegistrationFragment::isActive);
        ((EditText) main.findViewById(R.id.regfEtUsername)).setText(ALICE);
        main.findViewById(R.id.regfTvForgotPassword).performClick();
        waitFor("the forgot-password form", InputFragment::isShowing);
        assertEquals(ALICE, ((EditText) main.findViewById(R.id.inputfEtUserName)).getText().toString());

        // With neither a username nor an e-mail nothing is sent: the form stays and says so.
        ((EditText) main.findViewById(R.id.inputfEtUserName)).setText("");
        main.findViewById(R.id.inputfBtnOK).performClick();
        idle(500);
        assertEquals("Input is required", ShadowToast.getTextOfLatestToast());
        assertTrue(InputFragment.isShowing());
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.inputfEtUserName)).setText(ALICE);

        ((EditText) main.findViewById(R.id.inputfEtEmail)).setText(ALICE);
        main.findViewById(R.id.inputfBtnOK).performClick();
        waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Check your e-mail to reset your password", ShadowToast.getTextOfLatestToast());
    }
}
