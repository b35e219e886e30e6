package com.pelvino.triton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * "Delete Account" from the Settings menu: the account is unregistered on the server and the
 * sign-in form comes back saying which account was deleted.
 */
public class DeleteAccountTest extends AppTestBase {

    @Test
    public void deleteAccountUnregistersAndShowsTheForm() {
        signIn();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor("Settings", () -> MainActivity.currentScreen == ChatHelper.ScreenType.Settings);
        shadowOf(main).clickMenuItem(R.id.action_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the sign-in form", () -> RegistrationFragment.isActive()
                && ((TextView) main.findViewById(R.id.regfTvStatus)).getText().toString().endsWith("account has been deleted"));
        assertTrue(((TextView) main.findViewById(R.id.regfTvStatus)).getText().toString().contains(ALICE));
        assertFalse(TritonMocaListener.getInstance().isRegistered());
        EngineStandIn.peerCall(BOB, false);
        assertFalse(EngineStandIn.pushesFor(ALICE).isEmpty());
    }
}
