package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;

/** I7: Settings' About and Help shows the version; once the server no longer supports it, the out-of-date screen shows. */
public class AboutTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = signIn();
        SettingsJobs.openSettings(activity, ChatHelper.SettingsKey.Help);

        assertEquals(ChatHelper.ScreenType.About, MainActivity.currentScreen);
        assertEquals("Version : 1.3.15210615", ((TextView) activity.findViewById(R.id.abtfTvAppVersion)).getText().toString());

        EngineStandIn.minClientVersion(16);
        EngineStandIn.network(false);
        EngineStandIn.network(true);
        waitFor("the out-of-date screen", () -> MainActivity.currentScreen == ChatHelper.ScreenType.AppOutOfDate);
        assertTrue(((TextView) activity.findViewById(R.id.aoodfTvOutOfDate)).getText().toString().contains("no longer supported"));
    }
}
