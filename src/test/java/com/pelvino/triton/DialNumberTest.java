/*
 * Drives the dialer through MainActivity's views with clicks, waits on the screen and call state
 * through the CallTestBase helpers, and then checks both the typed number field and the call that
 * results.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

/** The dialer refuses an empty number and calls a typed phone number, which answers. */
public class DialNumberTest extends CallTestBase {

    @Test
    public void emptyNumberIsRefusedAndATypedOneIsCalled() {
        // The dialer is opened, left with Back and opened again, so the rest of the test runs on a
        // dialer that has been shown a second time.
        signInForCalls();
        main.findViewById(R.id.abmFabDialer).performClick();
        waitFor("the dialer", () -> main.findViewById(R.id.dfIvDial) != null);
        main.onBackPressed();
        waitFor("back on Chats", () -> MainActivity.currentScreen == ChatHelper.ScreenType.Chats);
        main.findViewById(R.id.abmFabDialer).performClick();
        waitFor("the dialer", () -> main.findViewById(R.id.dfIvDial) != null);

        // Dialling with an empty field gets 500 ms to act. Afterwards there must be no active call
        // view and no active call ids.
        main.findViewById(R.id.dfIvDial).performClick();
        idle(500);
        assertFalse(CallViewFragment.isCallActive(""));
        assertEquals(0, AppController.getInstance().getActiveCallIds().size());

        // The pad keys are clicked in this order, so the field reads 5,5,5,0,1,2,3, which gives
        // "5550123".
        for (int key : new int[]{R.id.dfIvPad5, R.id.dfIvPad5, R.id.dfIvPad5, R.id.dfIvPad0, R.id.dfIvPad1, R.id.dfIvPad2, R.id.dfIvPad3}) {
            main.findViewById(key).performClick();
        }
        assertEquals("5550123", ((EditText) main.findViewById(R.id.dfEtTextPad)).getText().toString());
        main.findViewById(R.id.dfIvDial).performClick();

        // The test waits for both conditions together: the call view is up and the shown call's
        // status is "connected".
        waitFor("the call connected", () -> CallViewFragment.isCallActive("") && status().equals("connected"));
        assertEquals("5550123", shownCall().number);
        assertTrue(shownCall().phoneCall);
    }
}
