/*
 * Fills LanguageRegistry's shared list directly, then checks what
 * LanguageManager.getLanguages(true) returns from it, as well as formatString with mixed argument
 * types. The registry is static, so @After empties it to keep entries out of other tests.
 */
package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

/** The language list of Settings, and the localized texts with arguments the screens build. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    private static LanguageRegistry.Language language(String name, String label, int type) {
        LanguageRegistry.Language language = new LanguageRegistry.Language();
        language.name = name;
        language.label = label;
        language.type = type;
        // Adding the entry to the registry is the point of this helper; the returned object is
        // only a convenience.
        LanguageRegistry.getLanguages().add(language);
        return language;
    }

    @After
    public void clear() {
        LanguageRegistry.getLanguages().clear();
    }

    @Test
    public void listSkipsUnsetEntriesDecodesLabelsAndSortsByName() {
        // The four entries are one of type 0, one Base64 label, an empty "Device" label and one
        // label that is not Base64.
        language("unset", "", 0);
        language("Tamil", Base64.encodeToString("தமிழ்".getBytes(), Base64.NO_WRAP), 3);
        language("Device", "", 1);
        language("english", "not base64 ~", 2);

        List<LanguageRegistry.Language> list = LanguageManager.getLanguages(true);

        // The type-0 entry is dropped, and the remaining three come back in the order "Device",
        // "english", "Tamil".
        assertEquals(3, list.size());
        assertEquals("Device", list.get(0).name);
        // The Device entry's label is built from the default locale's language name, not from its
        // stored label.
        assertEquals("Device (" + Locale.getDefault().getDisplayLanguage() + ")", list.get(0).label);
        assertEquals("english", list.get(1).name);
        assertEquals("Tamil", list.get(2).name);
        // A Base64 label comes back decoded to its original text.
        assertEquals("தமிழ்", list.get(2).label);
    }

    @Test
    public void formattedTextTakesAnyArgument() {
        // An Integer and a StringBuilder both format through %s.
        assertEquals("3 of 10", LanguageManager.formatString("", "%s of %s", 3, new StringBuilder("10")));
    }
}
