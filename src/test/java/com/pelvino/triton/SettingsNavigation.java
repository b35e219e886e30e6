package com.pelvino.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

/** The settings area's screens are reached from the main menu's Settings, row by row. */
final class SettingsNavigation {

    private SettingsNavigation() {
    }

    /** Opens Settings from the main menu and taps the rows of the given keys in turn. */
    static void openSettings(MainActivity main, ChatHelper.SettingsKey... keys) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppTestBase.idle(100);
        tap(main, keys);
    }

    /** Taps the rows of the given keys in turn on the Settings list now shown. */
    static void tap(MainActivity main, ChatHelper.SettingsKey... keys) {
        for (ChatHelper.SettingsKey key : keys) {
            ListView list = main.findViewById(R.id.settingsfLvContacts);
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
                row = ((ChatHelper.SettingsItem) list.getAdapter().getItem(i)).key == key ? i : -1;
            }
            assertTrue("no setting " + key, row >= 0);
            shadowOf(list).performItemClick(row);
            AppTestBase.idle(100);
        }
    }
}
