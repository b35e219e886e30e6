/*
 * Signs in and records the display-name colour under the light theme. It then opens the colour
 * picker through SettingsNavigation, switches dark mode on, and checks that the colour changed to
 * the dark theme's display text colour.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.theme.ColorPickerDialogFragment;
import com.pelvino.triton.theme.ThemeManager;

import org.junit.Test;

/** Dark mode picked in the theme dialog recolours the app. */
public class ThemeTest extends AppTestBase {

    @Test
    public void darkModeChangesTheColours() {
        MainActivity activity = signIn();
        int light = MainActivity.getDisplayNameColor();
        SettingsNavigation.openSettings(activity, ChatHelper.SettingsKey.Theme);
        // The picker is looked up by its "colorpicker" tag, so openSettings must already have
        // shown it by this point.
        ColorPickerDialogFragment picker = (ColorPickerDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("colorpicker");

        picker.getDialog().findViewById(R.id.cpdSwDarkMode).performClick();
        picker.getDialog().findViewById(R.id.cpdIvDone).performClick();
        // The idle lets the theme change apply before the colour is read again.
        idle(200);

        assertTrue(ThemeManager.isDark());
        assertNotEquals(light, MainActivity.getDisplayNameColor());
        assertEquals(AppUtils.getThemeColor(R.color.darkThemeDisplayTextColor), MainActivity.getDisplayNameColor());
    }
}
