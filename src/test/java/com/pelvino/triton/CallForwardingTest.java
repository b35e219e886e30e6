/*
 * Walks four settings keys down to the forward-to entry, which opens the contacts picker. It picks
 * Bob by his mobileNo and confirms, which returns to settings. It then saves through the menu and
 * checks both the toast and the saved forwarding prefs.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Unconditional call forwarding to a picked contact is sent to the server. */
public class CallForwardingTest extends AppTestBase {

    @Test
    public void unconditionalForwardingToAContactIsSaved() {
        MainActivity activity = signIn();
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Chats, ChatHelper.SettingsKey.CC_CallForward,
                ChatHelper.SettingsKey.CC_CF_CallForwardUnconditional, ChatHelper.SettingsKey.CC_CF_CallForwardTo);
        // The last key opens the picker rather than a settings page.
        assertEquals(ChatHelper.ScreenType.ContactsPicker, MainActivity.currentScreen);

        ListView contacts = activity.findViewById(R.id.cpfListView);
        // Every row whose mobileNo matches is clicked; the loop does not stop at the first match.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if ("bob@acme.example".equals(((ChatHelper.Contact) contacts.getAdapter().getItem(i)).mobileNo)) {
                shadowOf(contacts).performItemClick(i);
            }
        }
        activity.findViewById(R.id.cpfIbOK).performClick();
        // The idle lets the picker close and settings return before the screen is asserted.
        idle(2000);
        assertEquals(ChatHelper.ScreenType.Settings, MainActivity.currentScreen);

        // On this screen saving is the menu item with id action_schedule_meeting_create.
        shadowOf(activity).clickMenuItem(R.id.action_schedule_meeting_create);
        idle(100);

        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
        // The unconditional choice is expected to be stored as forwardType 1, with Bob's address
        // as the target.
        assertEquals(1, SettingsManager.getInstance().getPrefs().forwardType);
        assertEquals("bob@acme.example", SettingsManager.getInstance().getPrefs().forwardNumber);
    }
}
