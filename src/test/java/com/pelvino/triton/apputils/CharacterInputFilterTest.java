/*
 * Checks the dial pad's CharacterInputFilter, built with "+" allowed, by calling filter() the way
 * Android does for an insert into an empty field.
 */
package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dial pad's number field takes digits and '+' only, as CallViewFragment and InputFragment set it. */
@RunWith(RobolectricTestRunner.class)
public class CharacterInputFilterTest {

    private CharSequence filter(String typed) {
        return new CharacterInputFilter("+", false, true)
                .filter(typed, 0, typed.length(), new SpannedString(""), 0, 0);
    }

    @Test
    public void numberFieldTakesDigitsAndPlus() {
        // A null return means the insert is accepted unchanged.
        assertNull(filter("+4930123"));
    }

    @Test
    public void aLetterDropsTheWholeInsert() {
        // An empty result replaces the whole insert, so a single letter rejects all four typed
        // characters.
        assertEquals("", filter("12a3"));
    }
}
