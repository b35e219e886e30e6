package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Alice's registered devices, as the server (the engine stand-in) lists them, open from her
 * profile; on her own device she logs out the others, and the server's new list comes back.
 */
public class RegisteredDevicesTest extends AppTestBase {

    @Test
    public void otherDevicesAreLoggedOut() {
        signIn();
        waitFor("this device listed", () -> AppController.getInstance().getDevices().size() == 1);
        PresenceTest.openProfile(main).findViewById(R.id.profilefLlRegDevices).performClick();
        waitFor("the device list", () -> SettingsFragment.isShowingCategory(ChatHelper.SettingsKey.Account_ActiveDevices));

        ListView list = main.findViewById(R.id.settingsfLvContacts);
        ChatHelper.SettingsItem own = (ChatHelper.SettingsItem) list.getAdapter().getItem(0);
        assertEquals(MainActivity.accountInfo.deviceName + " [You]", own.title);
        list.performItemClick(null, 0, 0);
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logout from other devices", options.getListView().getAdapter().getItem(0));
        // Forgotten here, so that only the server's answer to the logout can bring the list back.
        AppController.getInstance().setDevices("", new ArrayList<>());
        options.getListView().performItemClick(null, 0, 0);
        waitFor("the server's list again", () -> AppController.getInstance().getDevices().size() == 1);
    }
}
