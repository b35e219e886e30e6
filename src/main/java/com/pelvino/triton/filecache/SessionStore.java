/*
 * Stores one session string under the key "session" in a private SharedPreferences file.
 * saveSession writes the XML form of a FileSettings using apply, and getSession returns that
 * string, or an empty string if nothing has been saved.
 */
package com.pelvino.triton.filecache;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    //region Fields

    private final SharedPreferences prefs;

    //endregion

    //region Constructor

    public SessionStore(Context context) {

        prefs = context.getSharedPreferences("FilePicker_SharedPreference", Context.MODE_PRIVATE);
    }

    //endregion

    //region Helper Methods

    public String getSession() {

        return prefs.getString("session", "");
    }

    public void saveSession(FileSettings session) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("session", session.toXml());
        editor.apply();
    }

    //endregion
}
