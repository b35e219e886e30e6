/*
 * Blocks Bob through Moca, then walks Settings, Account, Privacy and Blocked contacts by their
 * settings keys. From the manage-contacts list it unblocks him. It waits on AppController's
 * isBlocked flag for Bob both after blocking and after unblocking.
 */
package com.pelvino.triton;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.pelvino.tritonsdk.Moca;

import org.junit.Test;

/**
 * A blocked contact is unblocked from Settings, Privacy, Blocked contacts: taken off the list
 * and confirmed, the unblock reaches the server (the engine stand-in).
 */
public class UnblockContactTest extends AppTestBase {

    /**
     * Returns the index of the row whose SettingsItem has the key. It returns -1 when the list has
     * no adapter yet or has no such row, so waitFor can poll it safely while the list is still
     * being filled.
     */
    private static int position(ListView list, ChatHelper.SettingsKey key) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((ChatHelper.SettingsItem) list.getAdapter().getItem(i)).key == key) {
                return i;
            }
        }
        return -1;
    }

    private void clickSetting(ChatHelper.SettingsKey key) {
        ListView list = main.findViewById(R.id.settingsfLvContacts);
        waitFor(key + " listed", () -> position(list, key) >= 0);
        // The position is looked up again here because the wait only reports a boolean and does
        // not keep the index.
        int row = position(list, key);
        list.performItemClick(null, row, row);
    }

    @Test
    public void blockedContactIsUnblockedFromSettings() {
        signIn();
        Moca.instance().blockContact(BOB);
        waitFor("Bob blocked", () -> AppController.getInstance().findContact(BOB).isBlocked);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor("the settings", SettingsFragment::isSettingsVisible);
        clickSetting(ChatHelper.SettingsKey.Account);
        clickSetting(ChatHelper.SettingsKey.Account_Privacy);
        clickSetting(ChatHelper.SettingsKey.Account_Privacy_BlockedContact);
        waitFor("the blocked contacts", () -> InputFragment.getInstance() != null && InputFragment.getInstance().isCurrentlyActive());

        ListView blocked = main.findViewById(R.id.inputfLvManageContacts);
        waitFor("Bob among them", () -> blocked.getAdapter() != null && blocked.getAdapter().getCount() == 1);
        // Bob is the only row, since a count of 1 was awaited. Ticking his checkbox selects him,
        // and OK then sends the unblock.
        blocked.getChildAt(0).findViewById(R.id.cisrCbSelected).performClick();
        main.findViewById(R.id.inputfBtnOK).performClick();
        waitFor("Bob unblocked", () -> !AppController.getInstance().findContact(BOB).isBlocked);
    }
}
