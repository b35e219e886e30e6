package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Without an account, a guest joins a meeting by its id from the sign-in screen and lands in
 * the meeting's call (the engine stand-in holds the meeting).
 */
public class GuestJoinTest extends AppTestBase {

    @Test
    public void guestJoinsAMeetingById() {
        start(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        waitFor("the sign-in form", RegistrationFragment::isActive);
        main.findViewById(R.id.regfBtnJoinByMeetingId).performClick();
        waitFor("the join form", JoinMeetingFragment::isActive);
        // Its "Login" link goes back to the sign-in form.
        main.findViewById(R.id.jmfTvLogin).performClick();
        waitFor("the sign-in form again", () -> RegistrationFragment.isActive() && main.findViewById(R.id.regfBtnJoinByMeetingId) != null);
        main.findViewById(R.id.regfBtnJoinByMeetingId).performClick();
        waitFor("the join form", JoinMeetingFragment::isActive);

        ((EditText) main.findViewById(R.id.jmfEtMeetingId)).setText("m-100");
        ((EditText) main.findViewById(R.id.jmfEtDispName)).setText("Gina");
        main.findViewById(R.id.jmfBtnJoin).performClick();
        waitFor("the meeting's call", () -> AppController.getInstance().findCall("m-100", "m-100") != null);
        waitFor("the call screen", () -> CallViewFragment.isCallActive(AppController.getInstance().findCall("m-100", "m-100").callId));
    }
}
