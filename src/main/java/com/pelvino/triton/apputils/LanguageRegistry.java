/*
 * Holds the process-wide language list and the Language record that LanguageManager copies and
 * relabels. The list starts empty, and getLanguages hands out the list itself, so anything a
 * caller adds or removes is seen by every later reader.
 */
package com.pelvino.triton.apputils;

import java.util.ArrayList;
import java.util.List;

public class LanguageRegistry {
    private static final List<com.pelvino.triton.apputils.LanguageRegistry.Language> languages = new ArrayList<com.pelvino.triton.apputils.LanguageRegistry.Language>();

    public static List<com.pelvino.triton.apputils.LanguageRegistry.Language> getLanguages() {
        return languages;
    }

    public static class Language {

        public Language() {
            reset();
        }

        /**
         * Copies field by field. Strings and the enum are immutable, so changing a field of the
         * copy never affects the source.
         */
        public Language(Language src) {
            this.name = src.name;
            this.label = src.label;
            this.type = src.type;
            this.direction = src.direction;
        }

        @Override
        public String toString() {
            // Returns an empty string for every language, so any widget that renders items through
            // toString shows blank text.
            return "";
        }

        public void reset() {
            name = "";
            label = "";
            type = 0;
            direction = TextDirection.LANG_LTR; // default to left to right
        }

        public String name;
        public String label;
        /**
         * LanguageManager skips type 0 and labels type 1 from the device locale.
         */
        public int type;
        public TextDirection direction;
    }

    public enum TextDirection {
        LANG_LTR,
        LANG_RTL,
        LANG_UNK
    }
}
