package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Device events during a call with Bob: a low battery warns the user, and a GSM call that is
 * answered puts the app's call on hold.
 */
public class DeviceEventsTest extends AppTestBase {

    @Test
    public void lowBatteryWarnsAndAGsmCallHoldsTheCall() {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(CallHelper.makeCall(BOB, false));
        waitFor("the call connected", () -> AppController.getInstance().getActiveCall() != null
                && AppController.getInstance().getActiveCall().isConnected());
        ChatHelper.CallInfo call = AppController.getInstance().getActiveCall();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle(200);
        assertEquals("Battery level is low, Call may end soon", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(200);
        assertTrue(call.onHold);
    }
}
