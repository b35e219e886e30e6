package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvino.triton.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The typed text as ChatViewController sends it: markup shown literally, styles and line breaks kept. */
@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

    @Before
    public void setUp() {
        MainActivity.setAppName("Triton", false);
    }

    @Test
    public void typedTextIsEscapedThenStyled() {
        assertEquals("<b><i>a &#60;b&#62; c<br/>d</i></b>",
                MessageHelper.formatEscapedText("a <b> c\nd", true, false, true));
    }

    /** A contact card in IM XML counts as a contact share, not as plain text. */
    @Test
    public void contactCardInImXmlIsAContactShare() {
        assertTrue(MessageHelper.isSpecialMessage("<im><contact><name>Carol</name><number>5550101</number></contact></im>"));
    }
}
