package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;

import org.junit.Test;

/**
 * Signing in from the start, behind the unlock: a listed account reaches the Chats tab, with the
 * presence picked on the form as the server confirms it and the profile shows it, published with
 * the status message the server holds for the account (a new app process knows none before).
 */
public class SignInTest extends AppTestBase {

    @Test
    public void listedAccountReachesTheChatsTabWithThePresencePicked() {
        start(true);
        SettingsManager.getInstance().getPrefs().general.startWithChatView = true;
        waitFor("the sign-in form", RegistrationFragment::isActive);
        ((Spinner) main.findViewById(R.id.regfSpPrePresence)).setSelection(MOCA_USER_PRESENCE.Away.ordinal());
        typeSignIn(DAVE, "dave-pass-4");
        waitFor("the Chats tab", ChatsFragment::isActive);

        assertEquals(DAVE, MainActivity.accountInfo.mobileNo);
        waitFor("Away confirmed", () -> MainActivity.accountInfo.presence == MOCA_USER_PRESENCE.Away);
        ProfileActivity profile = PresenceTest.openProfile(main);
        assertEquals("Away", ((Spinner) profile.findViewById(R.id.profilefSpPresence)).getSelectedItem().toString());
        assertEquals("In a meeting", ((TextView) profile.findViewById(R.id.profilefTvStatus)).getText().toString());
        assertEquals("In a meeting", EngineStandIn.statusMessageOf(DAVE));
    }
}
