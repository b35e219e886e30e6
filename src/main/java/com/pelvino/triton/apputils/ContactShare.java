/*
 * Recognises, parses and builds contact-share chat messages. parseWithFlag accepts text tagged
 * with CONTACT_PREFIX, IM XML, or any stored text, and parseContactFields reads the name, number
 * and ismocainvite tags from it, decoding Base64 first when no name tag is visible. toXml builds
 * the tagged form and Base64-encodes it, which that decode step reverses. toHtml and toPlainText
 * render a parsed share for display.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;

public class ContactShare
{
    /**
     * Built once at class load from the app name variant, so every prefix test in this class
     * compares against the same string.
     */
    private static final String CONTACT_PREFIX = "[" + MainActivity.getAppNameVariant(1) + "_app_contact]";

    public String name;
    public String number;
    public boolean mocaInvite;


    public ContactShare(String name, String number, boolean mocaInvite)
    {
        this.name = name;
        this.number = number;
        this.mocaInvite = mocaInvite;
    }


    public static ContactShare parse(String messageText)
    {
        return parseWithFlag(false, messageText);
    }

    /**
     * fromDB lets stored text be parsed even when it carries neither the prefix nor IM XML
     * markers. The result is null on empty input, on unmatched input, or when the name or number
     * is missing.
     */
    public static ContactShare parseWithFlag(boolean fromDB, String messageText)
    {
        ContactShare share = null;


        if (TextUtils.isEmpty(messageText))
        {
            share = null;
        }
        else
        {
            if (messageText.startsWith(CONTACT_PREFIX))
            {
                // replace removes every occurrence of the prefix, not only the leading one.
                messageText = messageText.replace(CONTACT_PREFIX, "");

                share = parseContactFieldsText(messageText, false);
            }
            else if(fromDB || MessageHelper.isImXml(messageText))
            {
                share = parseContactFieldsText(messageText, false);
            }
        }

        return share;
    }

    /**
     * A prefixed message counts as a contact even if its body would not parse. IM XML counts only
     * when a name tag can be found; the number is not required.
     */
    public static boolean isContactMessage(ChatHelper.ChatMessage chatMessage, String messageText)
    {
        boolean isContactMessage = false;

        if(TextUtils.isEmpty(messageText))
        {
            isContactMessage = false;
        }
        else if(messageText.startsWith(CONTACT_PREFIX))
        {
            isContactMessage = true;
        }
        else
        {
            if (MessageHelper.isImXml(messageText) && parseContactFields(chatMessage, messageText, true) != null)
            {
                isContactMessage = true;
            }
        }

        return isContactMessage;
    }

    public static boolean isContactMessageText(String messageText)
    {
        return isContactMessage(null, messageText);
    }


    private static ContactShare parseContactFields(ChatHelper.ChatMessage chatMessage, String messageText, boolean checkOnly)
    {
        ContactShare share = null;

        try
        {
            String nameTagValue = StringUtils.extractTagValue(messageText, "name");
            if(TextUtils.isEmpty(nameTagValue))
            {
                // With no plain name tag, the text is taken as Base64, as toXml produces it, and
                // decoded before the second lookup. chatMessage may be null here.
                messageText = AppUtils.decodeBase64Text(chatMessage, messageText);
                nameTagValue = StringUtils.extractTagValue(messageText, "name");
            }

            if(checkOnly)
            {
                if(nameTagValue != null && messageText.contains("<name>"))
                {
                    // The "-" number is a placeholder; isContactMessage only checks whether this
                    // result is null.
                    share = new ContactShare(nameTagValue, "-", false);
                }
            }
            else
            {
                String numberTagValue = StringUtils.extractTagValue(messageText, "number");

                if (nameTagValue != null && numberTagValue != null)
                {
                    String mocaInviteTagValue = StringUtils.extractTagValue(messageText, "ismocainvite");
                    // false is passed as the default for the flag.
                    boolean mocaInvite = StringUtils.toBoolean(mocaInviteTagValue, false);

                    share = new ContactShare(nameTagValue, numberTagValue, mocaInvite);
                }
            }
        }
        catch(Exception e){}


        return share;
    }

    private static ContactShare parseContactFieldsText(String messageText, boolean checkOnly)
    {
        return parseContactFields(null, messageText, checkOnly);
    }


    public String toHtml()
    {
        String html = "";

        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
        {
            html = "<b>Contact Share</b>";
            html += "<br/>This message not supported in this version";
        }
        else
        {
            // htmlEncode escapes the user-supplied name and number before they are placed inside
            // markup.
            html = "<b>" + TextUtils.htmlEncode(name) + "</b>";
            html += "<br/>" + TextUtils.htmlEncode(number);
        }

        return html;
    }


    public String toPlainText()
    {
        String msg = "";

        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
        {
            msg = "Contact Share";
            msg += " - This message not supported in this version";
        }
        else
        {
            msg = name + " - " + number;
        }

        return msg;
    }

    public String toXml()
    {
        String xml = "<contact>";
        xml += "<name>" + name + "</name>";
        xml += "<number>" + number + "</number>";
        xml += "<ismocainvite>" + mocaInvite + "</ismocainvite>";
        xml += "</contact>";

        String encodedXml = AppUtils.encodeBase64(xml, true);

        return encodedXml;
    }


    @Override
    public String toString()
    {
        return "";
    }
}
