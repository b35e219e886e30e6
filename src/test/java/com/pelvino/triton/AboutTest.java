package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.pelvino.tritonsdk.EngineStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settings' About and Help shows the version; once the server no longer supports it, the out-of-date screen shows. */
public class AboutTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = signIn();
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Help);

        assertEquals(ChatHelper.ScreenType.About, MainActivity.currentScreen);
        assertEquals("Version : 1.3.15210615", ((TextView) activity.findViewById(R.id.abtfTvAppVersion)).getText().toString());
        // a mail link on the help page, with no mail app on the phone, leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView terms = activity.findViewById(R.id.abtfWvTerms);
        assertTrue(shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, "mailto:help@acme.example"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        EngineStandIn.minClientVersion(16);
        EngineStandIn.network(false);
        EngineStandIn.network(true);
        waitFor("the out-of-date screen", () -> MainActivity.currentScreen == ChatHelper.ScreenType.AppOutOfDate);
        assertTrue(((TextView) activity.findViewById(R.id.aoodfTvOutOfDate)).getText().toString().contains("no longer supported"));
    }
}
