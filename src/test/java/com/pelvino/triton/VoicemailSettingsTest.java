package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

/**
 * The Voicemail settings show for an account whose profile has voicemail,
 * with the deposit the server holds (on); turning it off is stored as the server confirms it.
 */
public class VoicemailSettingsTest extends AppTestBase {

    @Test
    public void depositShowsAndFollowsTheServer() {
        MainActivity activity = signIn();
        waitFor("the profile", () -> MainActivity.accountInfo.profile.isVoicemailEnabled);
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Chats, ChatHelper.SettingsKey.CC_Voicemail);
        // The server holds deposit on: the row shows it as it opens.
        assertTrue(deposit(activity).checked);

        SettingsNavigation.tap(activity, ChatHelper.SettingsKey.CC_VM_DEPOSIT);
        waitFor("deposit off", () -> !deposit(activity).checked);
        assertEquals(false, SettingsManager.getInstance().getPrefs().voicemailDeposit);
    }

    private static ChatHelper.SettingsItem deposit(MainActivity activity) {
        ListView list = activity.findViewById(R.id.settingsfLvContacts);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatHelper.SettingsItem item = (ChatHelper.SettingsItem) list.getAdapter().getItem(i);
            if (item.key == ChatHelper.SettingsKey.CC_VM_DEPOSIT) {
                return item;
            }
        }
        throw new AssertionError("no deposit row");
    }
}
