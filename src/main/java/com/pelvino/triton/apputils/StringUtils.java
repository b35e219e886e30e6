package com.pelvino.triton.apputils;

import android.text.TextUtils;

/**
 * Text helpers for the app's message formats: tag values of the IM XML, attributes, and
 * lenient number and flag parsing with a fallback value.
 */
public class StringUtils {

    /**
     * Text between the first &lt;tag&gt; (or &lt;tag attributes&gt;) and the next &lt;/tag&gt;.
     * Gives "" when the tag is missing.
     */
    public static String extractTagValue(String xml, String tag) {
        return extractTagValueOr(xml, tag, "");
    }

    public static String extractTagValueOr(String xml, String tag, String defaultValue) {
        if (xml == null || TextUtils.isEmpty(tag)) {
            return defaultValue;
        }
        int start = xml.indexOf("<" + tag + ">");
        if (start >= 0) {
            start += tag.length() + 2;
        } else {
            start = xml.indexOf("<" + tag + " ");
            if (start < 0 || (start = xml.indexOf('>', start)) < 0) {
                return defaultValue;
            }
            start++;
        }
        int end = xml.indexOf("</" + tag + ">", start);
        return end < 0 ? defaultValue : xml.substring(start, end);
    }

    /**
     * Value of attribute in the first &lt;tag ...&gt; element, quoted with ' or ".
     */
    public static String extractXmlAttribute(String xml, String tag, String attribute, String defaultValue) {
        if (xml == null) {
            return defaultValue;
        }
        int start = xml.indexOf("<" + tag + " ");
        int close = start < 0 ? -1 : xml.indexOf('>', start);
        if (close < 0) {
            return defaultValue;
        }
        String element = xml.substring(start, close);
        int at = element.indexOf(" " + attribute + "=");
        if (at < 0 || at + attribute.length() + 3 > element.length()) {
            return defaultValue;
        }
        at += attribute.length() + 2;
        char quote = element.charAt(at);
        int end = element.indexOf(quote, at + 1);
        return (quote != '"' && quote != '\'') || end < 0 ? defaultValue : element.substring(at + 1, end);
    }


    /**
     * Upper-cases the first letter of each word; with lowerRest the other letters are lower-cased.
     */
    public static String capitalizeWords(String text, boolean lowerRest) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c) || c == '_') {
                wordStart = true;
                sb.append(c);
            } else {
                sb.append(wordStart ? Character.toUpperCase(c) : lowerRest ? Character.toLowerCase(c) : c);
                wordStart = false;
            }
        }
        return sb.toString();
    }

    /**
     * The direction of a drag from (x1, y1) to (x2, y2): 0 right, 1 up, 2 left, 3 down.
     */
    public static int getSwipeDirection(float x1, float y1, float x2, float y2) {
        double angle = (Math.toDegrees(Math.atan2(y1 - y2, x2 - x1)) + 360) % 360;
        return (int) (((angle + 45) % 360) / 90);
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }

    public static int toInt(Object value, int defaultValue) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long toLong(Object value, long defaultValue) {
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double toDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
