/*
 * Broadcast receiver that hands every intent it gets to one listener, and builds the intent filter
 * to register it with. createFilter adds system events and the app's own notification actions only
 * when asked for all of them; otherwise it adds screen-off alone. The call actions are added in
 * both cases. getCharSequenceExtra reads text typed into a notification's inline reply field.
 */
package com.pelvino.triton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public class TritonBroadcastReceiver extends BroadcastReceiver {
    private final Listener listener;

    public interface Listener {
        void onBroadcast(Context context, Intent intent);
    }

    public TritonBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    public static CharSequence getCharSequenceExtra(Intent intent, String name) {
        // Reply text arrives through the RemoteInput results bundle, not as an ordinary extra.
        Bundle bundle = RemoteInput.getResultsFromIntent(intent);
        if (bundle != null) {
            return bundle.getCharSequence(name);
        }
        // An intent without RemoteInput results gives an empty string instead of null.
        return "";
    }

    public IntentFilter createFilter(boolean allActionsIncluded) {
        IntentFilter filter = new IntentFilter();
        if (allActionsIncluded) {
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.HEADSET_PLUG");
            filter.addAction("android.intent.action.BATTERY_LOW");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.media.RINGER_MODE_CHANGED");
            filter.addAction("android.intent.action.LOCALE_CHANGED");
            filter.addAction("android.location.PROVIDERS_CHANGED");
            filter.addAction("android.media.AUDIO_BECOMING_NOISY");
            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

            filter.addAction("TRITONCHATMSGREPLY");
            filter.addAction("TRITONMARKASREAD");
            filter.addAction("TRITONCLOSE");
            filter.addAction("TRITONNOTIFICATIONDISMISS");
        } else {
            // The reduced filter keeps only screen-off from the system events.
            filter.addAction("android.intent.action.SCREEN_OFF");
        }
        // The call accept, reject, dismiss, callback and missed-call actions are registered in
        // both modes.
        filter.addAction("TRITONAVCALLACCEPT");
        filter.addAction("TRITONAVCALLREJECT");
        filter.addAction("TRITONAVCALLDISMISS");
        filter.addAction("TRITONCALLBACK");
        filter.addAction("TRITONVIEWMISSED");

        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcast(context, intent);
    }
}
