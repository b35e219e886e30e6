/*
 * Lists four presence states and turns free text into one of them without regard to letter case,
 * falling back to a caller-supplied default.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.Locale;

public enum MOCA_USER_PRESENCE {
    Online,
    Offline,
    Away,
    Busy;

    public static MOCA_USER_PRESENCE getPresence(String presenceString, MOCA_USER_PRESENCE defaultValue) {

        if (TextUtils.isEmpty(presenceString)) return defaultValue;

        try {
            // Locale.ROOT keeps the lowering the same on every device, so "ONLINE" matches under
            // any locale, while "idle" or empty text yields defaultValue.
            String lowerCase = (presenceString.toLowerCase(Locale.ROOT));
            switch (lowerCase) {
                case "online": return Online;
                case "offline": return Offline;
                case "away": return Away;
                case "busy": return Busy;
                default: break;
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }
}
