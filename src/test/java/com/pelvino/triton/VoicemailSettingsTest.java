package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

/**
 * I5 (voicemail deposit): the Voicemail settings show for an account whose profile has voicemail;
 * turning deposit on and off again is stored as the server confirms it.
 */
public class VoicemailSettingsTest extends AppTestBase {

    @Test
    public void depositTurnedOnAndOffFollowsTheServer() {
        MainActivity activity = signIn();
        waitFor("the profile", () -> MainActivity.accountInfo.profile.isVoicemailEnabled);
        SettingsJobs.openSettings(activity, ChatHelper.SettingsKey.Chats, ChatHelper.SettingsKey.CC_Voicemail,
                ChatHelper.SettingsKey.CC_VM_DEPOSIT);
        waitFor("deposit on", () -> deposit(activity).checked);
        assertTrue(SettingsManager.getInstance().getPrefs().voicemailDeposit);

        SettingsJobs.tap(activity, ChatHelper.SettingsKey.CC_VM_DEPOSIT);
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
