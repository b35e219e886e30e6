/*
 * Holds a link shared in chat, mainly its display text, and converts between that text and a
 * Base64-encoded url payload. parseOptional and isLinkMessage accept text that LinkUtils.isLink
 * recognises as a link, or text containing a url tag when it is IM XML (or, for parseOptional,
 * when forced). parseUrlTag does the extraction for both. toXml builds the payload that
 * ForwardMessage embeds for Url messages.
 */
package com.pelvino.triton.apputils;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;

public class LinkMessage implements Serializable
{
    public String title;
    public String text;
    public String url;
    public String summary;

    public LinkState state = LinkState.None;

    public static LinkMessage parse(String str)
    {
        return parseOptional(false, str);
    }

    /**
     * Accepts plain links, and <url> payloads when force is set or the text is IM XML. Returns null
     * when the text is empty or neither case applies.
     */
    public static LinkMessage parseOptional(boolean force, String str)
    {
        if (TextUtils.isEmpty(str))
            return null;

        if (LinkUtils.isLink(str))
        {
            return parseUrlTag(str, false);
        }
        else if (force || MessageHelper.isImXml(str))
        {
            return parseUrlTag(str, false);
        }
        else
        {
            return null;
        }
    }

    public static boolean isLinkMessage(String str)
    {
        if (TextUtils.isEmpty(str))
            return false;

        if (LinkUtils.isLink(str))
        {
            return true;
        }
        else if (MessageHelper.isImXml(str))
        {
            // Unlike parseOptional, this path returns true only if a url tag is found or the text
            // is itself a link.
            LinkMessage lm = parseUrlTag(str, true);

            return lm != null;
        }
        else
        {
            return false;
        }
    }

    /**
     * A non-empty url tag value wins. Otherwise the whole string is used when it is a link, and
     * null is returned in every other case.
     */
    private static LinkMessage parseUrlTag(String str, boolean v)
    {
        String urlText = StringUtils.extractTagValue(str, "url");

        if (TextUtils.isEmpty(urlText))
        {
            // Try to render as plain link
            if (LinkUtils.isLink(str))
            {
                return new LinkMessage(str);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new LinkMessage(urlText);
        }
    }

    /**
     * The argument becomes text, with HTML markup stripped and entities decoded by Html.fromHtml;
     * url is set to the empty string.
     */
    public LinkMessage(String url)
    {
        text = Html.fromHtml(url).toString();
        this.url = "";
    }

    public LinkMessage(final String id, final String text, String url, String summary, LinkState state)
    {
        this.text = text;
        this.url = url;
        this.summary = summary;
        this.state = state;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Only text is written, inside a url tag, and the result is Base64-encoded.
     */
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<url>");
        sb.append(text);
        sb.append("</url>");

        return AppUtils.encodeBase64(sb.toString(), true);
    }

    public String toString()
    {
        return "";
    }

    public enum LinkState
    {
        None,
        Download,
        Error,
        Finish
    }
}
