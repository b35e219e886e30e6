package com.pelvino.triton;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

/** I7: Settings' About and Help shows the version. */
public class AboutTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = signIn();
        SettingsJobs.openSettings(activity, ChatHelper.SettingsKey.Help);

        assertEquals(ChatHelper.ScreenType.About, MainActivity.currentScreen);
        assertEquals("Version : 1.3.15210615", ((TextView) activity.findViewById(R.id.abtfTvAppVersion)).getText().toString());
    }
}
