package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * G2: a personal contact added from the Contacts screen reaches the server (the engine stand-in)
 * and comes back in the personal contacts; a contact without a name is refused.
 */
public class PersonalContactTest extends AppTestBase {

    @Test
    public void personalContactIsAddedAndAnEmptyNameIsRefused() {
        signIn();
        ContactsTest.openContactsTab(main);
        shadowOf(main).clickMenuItem(R.id.action_wb_sessions);
        waitFor("the personal contact form", AddPersonalContactFragment::isActive);

        ((EditText) main.findViewById(R.id.apcfEtPhone)).setText("+15550111");
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.apcfEtDisplayName)).setText("Erin");
        shadowOf(main).clickMenuItem(R.id.action_schedule_meeting_create);
        ContactsTest.started(BuddyProfileActivity.class);
        waitFor("Erin among the personal contacts", () -> {
            for (ChatHelper.Contact contact : AppController.getInstance().getPersonalContacts()) {
                if ("Erin".equals(contact.displayName)) {
                    return true;
                }
            }
            return false;
        });
    }
}
