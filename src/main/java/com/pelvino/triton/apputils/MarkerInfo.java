package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.google.android.gms.maps.model.Marker;
import com.pelvino.triton.ChatHelper;

/**
 * A user's position on the map screen, the marker drawn for it and the address found for it.
 * Markers are told apart by user.
 */
public class MarkerInfo {
    public double latitude;
    public double longitude;
    public String title = "";
    public String user = "";
    public Marker marker;
    public String subLocality;
    public String locality;
    public String adminArea;
    public String street;

    /**
     * The marker for a location someone shared in a chat.
     */
    public static MarkerInfo fromShare(ChatHelper.ChatMessage message) {
        MarkerInfo info = new MarkerInfo();
        if (message.location != null) {
            info.latitude = message.location.latitude;
            info.longitude = message.location.longitude;
        }
        info.user = message.senderNumber;
        info.title = message.senderName;
        return info;
    }

    public void clear() {
        latitude = 0;
        longitude = 0;
        title = "";
        user = "";
        marker = null;
        subLocality = locality = adminArea = street = null;
    }

    /**
     * Up to maxParts of sub-locality, locality, area and street (country), on separate lines or
     * joined with commas.
     */
    public String formatAddress(boolean multiLine, int maxParts) {
        StringBuilder sb = new StringBuilder();
        int parts = 0;
        for (String part : new String[]{subLocality, locality, adminArea, street}) {
            if (TextUtils.isEmpty(part) || parts == maxParts) {
                continue;
            }
            if (parts++ > 0) {
                sb.append(multiLine ? "\n" : ", ");
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
