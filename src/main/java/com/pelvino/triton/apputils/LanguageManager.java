/*
 * Exposes the language list from LanguageRegistry in display form and the string lookups used by
 * the app. getLanguages builds copies of registry entries with labels ready to show. getLocalized
 * and formatString return the caller's default text, so the result never depends on the key.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    public static int languageIndex;

    private static LanguageRegistry.Language defaultLanguage = new LanguageRegistry.Language();
    private static HashMap<String, String> translations = new HashMap<String, String>();
    private static HashMap<String, String> languageMap = new HashMap<String, String>();

    // all languages
    public static List<LanguageRegistry.Language> getLanguages(boolean sort) {
        List<LanguageRegistry.Language> result = new ArrayList<LanguageRegistry.Language>();

        List<LanguageRegistry.Language> languages = LanguageRegistry.getLanguages();
        if (languages == null || languages.size() == 0) return result;

        for (LanguageRegistry.Language source : languages) {
            // Entries of type 0 are left out of the result.
            if (source.type == 0) continue;

            LanguageRegistry.Language entry = new LanguageRegistry.Language(source);
            if (entry.type == 1) {
                // Type 1 is labelled from the device locale, e.g. "Device (English)" under an
                // English locale.
                entry.label = "Device (" + Locale.getDefault().getDisplayLanguage() + ")";
            } else {
                try {
                    if (!TextUtils.isEmpty(source.label)) {
                        // Other labels are held Base64-encoded; if decoding throws, the copy keeps
                        // the encoded label.
                        entry.label = 	new String(Base64.decode(source.label.getBytes(), Base64.DEFAULT));
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }

            result.add(entry);
        }

        // sort
        if (sort) {
            // Sorted by name, not by the display label, ignoring case.
            Collections.sort(result, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
        }

        return result;
    }

    /**
     * Built once by Language(): empty name and label, type 0, left to right.
     */
    public static LanguageRegistry.Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public static void initialize() {
    }

    /**
     * str is ignored; the result is always defTranslation.
     */
    public static String getLocalized(String str, String defTranslation) {
        String value = defTranslation;

        return value;
    }


    /**
     * defTranslation serves as the format pattern: ("%d files", 3) gives "3 files". A pattern that
     * does not match params throws.
     */
    public static String formatString(String str, String defTranslation, Object... params) {
        return String.format(getLocalized(str, defTranslation), params);


    }

    /**
     * Returns false for any arguments.
     */
    public static boolean isEnabled(Context context, int resId) {
        return false;
    }
}
