package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;

import com.pelvino.tritonsdk.Moca;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Device events during a call with Bob: a low battery warns the user, and a GSM call that is
 * answered puts the app's call on hold.
 */
public class DeviceEventsTest extends CallTestBase {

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
        // The engine's hold and resume reach the call view: "hold" with its icon and mute and speaker dimmed, then "connected".
        GridView strip = main.findViewById(R.id.cveoGridView);
        waitFor("the call view on hold", () -> status().equals("hold") && main.findViewById(R.id.callvfIvHold).getVisibility() == View.VISIBLE
                && strip.getChildAt(0).findViewById(R.id.cveociIvIcon).getAlpha() == 0.3f && strip.getChildAt(1).findViewById(R.id.cveociIvIcon).getAlpha() == 0.3f);
        Moca.instance().callUnhold(call.callId);
        waitFor("the call view connected again", () -> !call.onHold && status().equals("connected"));
    }
}
