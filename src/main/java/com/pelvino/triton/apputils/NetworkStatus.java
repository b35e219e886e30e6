/*
 * Reads the active network once, in the constructor, and keeps the result, so later calls only
 * return stored values. A missing context, a missing connectivity service, no active network or
 * one that is not connected leaves connected false and info null. Callers must therefore check
 * isConnected or hasDetails before reading info.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The active network when it was created: whether one is connected and, if so, its type ("wifi",
 * or the mobile generation such as "lte"), name, operator and roaming state.
 */
public class NetworkStatus {

    public static class Info {
        public String type;
        public String name;
        public String operator;
        public boolean isRoaming;
    }

    public final Info info;
    private final boolean connected;

    public NetworkStatus(Context context) {
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        connected = active != null && active.isConnected();
        if (!connected) {
            info = null;
            return;
        }
        info = new Info();
        boolean wifi = active.getType() == ConnectivityManager.TYPE_WIFI;
        // Wi-Fi always uses the type name. Mobile uses the subtype name, falling back to the type
        // name when the subtype is empty.
        info.type = wifi || TextUtils.isEmpty(active.getSubtypeName()) ? active.getTypeName() : active.getSubtypeName();
        // Double quotes are stripped, so "\"Office\"" becomes Office. No extra info gives "".
        info.name = active.getExtraInfo() == null ? "" : active.getExtraInfo().replace("\"", "");
        info.isRoaming = active.isRoaming();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator is "" for Wi-Fi or when there is no telephony service.
        info.operator = wifi || tm == null ? "" : tm.getNetworkOperatorName();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasDetails() {
        // False when not connected or when the type is empty.
        return info != null && !TextUtils.isEmpty(info.type);
    }
}
