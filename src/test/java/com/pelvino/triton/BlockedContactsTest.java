/*
 * Blocks Bob through Moca directly, with no UI involved. It waits until Moca lists one blocked
 * contact and then walks the settings keys to the blocked-contacts screen. There it ticks the
 * single row and confirms with OK, expecting Moca's blocked list to empty.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.pelvino.tritonsdk.Moca;

import org.junit.Test;

/** A blocked contact is unblocked from Settings, Account, Privacy, Blocked contacts. */
public class BlockedContactsTest extends AppTestBase {

    @Test
    public void contactIsUnblockedFromSettings() {
        MainActivity activity = signIn();
        Moca.instance().blockContact("bob@acme.example");
        // Settings is opened only after the block has landed, so the screen is filled with Bob's
        // row.
        waitFor("the blocked list", () -> Moca.instance().getBlockedContacts().size() == 1);

        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Account, ChatHelper.SettingsKey.Account_Privacy,
                ChatHelper.SettingsKey.Account_Privacy_BlockedContact);
        ListView blocked = activity.findViewById(R.id.inputfLvManageContacts);
        assertEquals(1, blocked.getAdapter().getCount());
        // populateItems turns the adapter's rows into child views; without it getChildAt(0) would
        // have nothing to return.
        shadowOf(blocked).populateItems();
        blocked.getChildAt(0).findViewById(R.id.cisrCbSelected).performClick();
        activity.findViewById(R.id.inputfBtnOK).performClick();

        waitFor("the blocked list", () -> Moca.instance().getBlockedContacts().isEmpty());
    }
}
