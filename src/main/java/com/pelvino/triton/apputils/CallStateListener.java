/*
 * Tracks the phone's call state in one static field that other code reads through checkCallActive
 * and checkCallRinging. onCallStateChanged updates that field on every telephony callback and,
 * when a MainActivity instance exists, passes it a label of "idle", "active" or "ring" through
 * holdOrEndCalls. setCallState lets callers set the value directly.
 */
package com.pelvino.triton.apputils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvino.triton.MainActivity;

public class CallStateListener extends PhoneStateListener
{
    /**
     * Shared by every instance and by the static checks. It starts idle, so both checks return
     * false until the first state change or setCallState call.
     */
    private static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Returns true only in the off-hook state. When msg is true it also shows the localized toast,
     * passing -1 as the duration.
     */
    public static boolean checkCallActive(boolean msg)
    {
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK)
        {
            if (msg)
            {
                String text = LanguageManager.getLocalized("W137", "Gsm call is Active");

                ToastHelper.showToastWithDuration(text, -1);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Follows the same pattern as checkCallActive but tests for the ringing state.
     */
    public static boolean checkCallRinging(boolean msg)
    {
        if (callState == TelephonyManager.CALL_STATE_RINGING)
        {
            if (msg)
            {
                LanguageManager.getLocalized("W137", "Gsm call is Active");

                ToastHelper.showToastWithDuration("Gsm call is Active", -1);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public static void setCallState(int state)
    {
        callState = state;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        try
        {
            // Stored before the MainActivity check, so the static checks see the new state even
            // when no activity instance exists.
            callState = state;

            if (MainActivity.getInstance() == null)
                return;

            // Any other state value matches no case and triggers no call.
            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    MainActivity.getInstance().holdOrEndCalls("idle");
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    MainActivity.getInstance().holdOrEndCalls("active");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    MainActivity.getInstance().holdOrEndCalls("ring");
                    break;
            }
        }
        catch (Exception ex)
        {

        }

        // Reached even when the body throws, because the empty catch swallows the exception.
        super.onCallStateChanged(state, incomingNumber);
    }
}
