package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Logout from Settings: after the two confirmations the push token is deleted, the account is
 * unregistered on the server and the app closes, keeping only the username.
 */
public class LogoutTest extends AppTestBase {

    /** Settings -> Logout, confirmed twice, until the app closes. */
    static void logOut(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor("Settings", () -> main.findViewById(R.id.settingsfLvContacts) != null);

        ListView list = main.findViewById(R.id.settingsfLvContacts);
        SettingsAdapter items = (SettingsAdapter) list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).key == ChatHelper.SettingsKey.Logout) {
                list.performItemClick(list, i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the app closed", main::isFinishing);
    }

    @Test
    public void logoutDeletesTheTokenUnregistersAndCloses() {
        signIn();
        logOut(main);
        assertFalse(TritonMocaListener.getInstance().isRegistered());
        assertEquals(ALICE, AppPrefs.getPreviousUsername());
        // The server no longer reaches her here: a call to her goes out as a push.
        EngineStandIn.peerCall(BOB, false);
        assertTrue(!EngineStandIn.pushesFor(ALICE).isEmpty());
    }
}
