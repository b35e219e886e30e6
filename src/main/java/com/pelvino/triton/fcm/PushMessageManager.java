package com.pelvino.triton.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.pelvino.triton.apputils.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the pushes received while their notifications are up, so that each new push is shown
 * grouped with the earlier ones. The list is the service's record of pending pushes, ".gcm.dat",
 * which MainActivity and the service hand to the SDK (takeFcmMessages), so it outlives the process
 * that received a push.
 */
public class PushMessageManager {

    private static final String STORE = ".gcm.dat";

    private final List<FcmMessage> received = new ArrayList<>();

    /**
     * Loads what earlier pushes stored. Preferences must be initialised first.
     */
    @SuppressWarnings("unchecked")
    public void init(Context context) {
        Object stored = AppPrefs.readObjectFile(STORE);
        received.clear();
        if (stored instanceof List) {
            received.addAll((List<FcmMessage>) stored);
        }
    }

    /**
     * A push with the id of one already recorded replaces it.
     */
    public void record(FcmMessage message) {
        for (int i = 0; i < received.size(); i++) {
            String callId = received.get(i).getCallId();
            if (!TextUtils.isEmpty(callId) && callId.equals(message.getCallId())) {
                received.set(i, message);
                AppPrefs.writeObjectFile(STORE, new ArrayList<>(received));
                return;
            }
        }
        received.add(message);
        AppPrefs.writeObjectFile(STORE, new ArrayList<>(received));
    }

    /**
     * Every push recorded so far belongs to the same summary notification.
     */
    public List<FcmMessage> getRelated(FcmMessage message) {
        return new ArrayList<>(received);
    }

    /**
     * Forgets the recorded pushes, as when their notifications are cleared.
     */
    public static void clear() {
        AppPrefs.writeObjectFile(STORE, null);
    }

    /**
     * The ids of the messages a push is about: its own id, when it has one.
     */
    public static ArrayList<String> getIds(FcmMessage message) {
        ArrayList<String> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(message.getCallId())) {
            ids.add(message.getCallId());
        }
        return ids;
    }
}
