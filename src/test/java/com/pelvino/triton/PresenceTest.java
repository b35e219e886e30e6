package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Alice sets her presence on her profile and picks a status message on the status screen;
 * the server (the engine stand-in) takes both and the app shows what it confirms. Back leaves the
 * status screen for her profile, and the profile for the chat list with its tabs.
 */
public class PresenceTest extends AppTestBase {

    static ProfileActivity openProfile(MainActivity main) {
        main.findViewById(R.id.abmLlTitle).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, ContactsTest.started(ProfileActivity.class)).setup().get();
        idle(500);
        return profile;
    }

    @Test
    public void presenceAndStatusMessageAreSet() {
        signIn();
        ProfileActivity profile = openProfile(main);

        ((Spinner) profile.findViewById(R.id.profilefSpPresence)).setSelection(MOCA_USER_PRESENCE.Busy.ordinal());
        waitFor("Busy confirmed", () -> MainActivity.accountInfo.presence == MOCA_USER_PRESENCE.Busy);

        profile.findViewById(R.id.profilefIvStatus).performClick();
        waitFor("the status screen", StatusFragment::isFragmentActive);
        ListView statuses = main.findViewById(R.id.statusfLlNewStatusMsg);
        for (int i = 0; i < statuses.getAdapter().getCount(); i++) {
            if ("In a meeting".equals(((ChatHelper.FieldPair) statuses.getAdapter().getItem(i)).message)) {
                statuses.performItemClick(null, i, i);
            }
        }
        waitFor("the status message confirmed", () -> "In a meeting".equals(MainActivity.accountInfo.statusMsg));
        assertEquals(MOCA_USER_PRESENCE.Busy, MainActivity.accountInfo.presence);
        main.onBackPressed();
        Robolectric.buildActivity(ProfileActivity.class, ContactsTest.started(ProfileActivity.class)).setup().get().onBackPressed();
        waitFor("the chat list with its tabs", () -> ChatsFragment.isActive() && main.findViewById(R.id.cmTabLlTabs).getVisibility() == View.VISIBLE);
    }
}
