package com.pelvino.triton.parser.text;

import android.util.Patterns;

/**
 * What typed text is as a whole: a web link, an e-mail address or a phone number.
 */
public class InputPattern {

    public enum Kind { Link, Email, Phone }

    public final String text;
    public final Kind kind;

    public InputPattern(String text) {
        this.text = text.trim();
        this.kind = kindOf(this.text);
    }

    public static boolean matches(String text) {
        return text != null && kindOf(text.trim()) != null;
    }

    private static Kind kindOf(String text) {
        if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            return Kind.Email;
        }
        if (Patterns.WEB_URL.matcher(text).matches()) {
            return Kind.Link;
        }
        if (Patterns.PHONE.matcher(text).matches()) {
            return Kind.Phone;
        }
        return null;
    }
}
