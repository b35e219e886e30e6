/*
 * Unbound service that runs when the app's task is removed. If the main activity is in its
 * destroyed state, it finalizes the Moca instance with "bykill". It then cancels all of the app's
 * notifications and stops itself.
 */
package com.pelvino.triton;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvino.tritonsdk.Moca;

public class NotificationHandleService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (MainActivity.isDestroyedState()) {
            if(Moca.instance() != null)
                Moca.instance().finalize("bykill");
        }
        NotificationManager notifManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        if(notifManager != null)
            notifManager.cancelAll();
        stopSelf();
    }

}
