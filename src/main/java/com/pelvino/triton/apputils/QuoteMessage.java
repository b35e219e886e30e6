/*
 * Reads and writes quoted-message data for chat. A quote is either a prefixed string or IM XML
 * whose <quote> block may be Base64-encoded. parse and parseQuote strip the prefix or accept
 * marked or XML input, then hand off to parseInternal, which fills the public fields and builds
 * summary with formatQuote. isQuote runs the same parser in detect-only mode, and toXml goes the
 * other way, building a <quote> block and Base64-encoding it.
 */
package com.pelvino.triton.apputils;

import android.text.TextUtils;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;

public class QuoteMessage {

    /**
     * The prefix embeds MainActivity.getAppNameVariant(1), so it is fixed when the class loads.
     */
    private final static String QUOTE_PREFIX = "[" + MainActivity.getAppNameVariant(1) + "_app_copy_quote]";

    public String uname;
    public String uid;
    public String gname;
    public String gid;
    public String qmsg; //Quoted message
    public String rmsg; //Reply message
    public String qid;
    public long time;
    public String mediaPath;
    public String mediaType;
    // the quoted message, its sender and time as HTML, made by formatQuote
    public String summary;

    public static QuoteMessage parse(String input) {
        return parseQuote(false, input);
    }

    /**
     * Prefixed input is parsed with the prefix removed. Unprefixed input is parsed as it is only
     * when marked is true or MessageHelper.isImXml accepts it; otherwise the result is null.
     */
    public static QuoteMessage parseQuote(boolean marked, String input) {
        if (TextUtils.isEmpty(input)) { return null; }

        String quoteString;

        if (input.startsWith(QUOTE_PREFIX)) {
            // replace removes every occurrence of the prefix, not just the leading one.
            quoteString = input.replace(QUOTE_PREFIX, "");
        } else if (marked || MessageHelper.isImXml(input)) {
           return parseQuoteString(input, false);
        } else {
            return null;
        }

        return parseQuoteString(quoteString, false);
    }

    /**
     * When MainActivity has no instance, the time is formatted through the overload that takes
     * AppUtils.appContext. Either way, the message, sender name and time are joined with <br/>.
     */
    public static String formatQuote(QuoteMessage quoteObj) {
        if (MainActivity.getInstance() == null) {
            return quoteObj.qmsg + "<br/>" + quoteObj.uname + "<br/>" + AppUtils.formatDateTimeFromSeconds(AppUtils.appContext, quoteObj.time);
        }

        return quoteObj.qmsg + "<br/>" + quoteObj.uname + "<br/>" + AppUtils.formatDateTimeFromSeconds(quoteObj.time);
    }

    public static String toXml(QuoteMessage quoteObj) {
        StringBuilder sb = new StringBuilder();

        sb.append("<quote>");
        // Group tags are written only for a non-empty gid, and gname is written alongside it even
        // when gname is empty or null.
        if (!TextUtils.isEmpty(quoteObj.gid)) {
            sb.append("<gid>").append(quoteObj.gid).append("</gid>");
            sb.append("<gname>").append(quoteObj.gname).append("</gname>");
        }
        // Field values are appended without escaping before the whole block is Base64-encoded.
        sb.append("<uid>").append(quoteObj.uid).append("</uid>");
        sb.append("<uname>").append(quoteObj.uname).append("</uname>");
        sb.append("<qid>").append(quoteObj.qid).append("</qid>");
        sb.append("<qmsg>").append(quoteObj.qmsg).append("</qmsg>");
        sb.append("<time>").append(quoteObj.time).append("</time>");
        sb.append("<rmsg>").append(quoteObj.rmsg).append("</rmsg>");
        sb.append("</quote>");

        return AppUtils.encodeBase64(sb.toString(), true);
    }

    /**
     * A prefixed string counts as a quote without being parsed. Other input must pass isImXml and
     * then a detect-only parse.
     */
    public static boolean isQuote(ChatHelper.ChatMessage msg, String input) {
        if (TextUtils.isEmpty(input)) { return false; }

        if (input.startsWith(QUOTE_PREFIX)) { return true; }

        if (MessageHelper.isImXml(input)) {
            QuoteMessage quote = parseInternal(msg, input, true);
            return quote != null;
        }
        return false;
    }

    public static boolean isQuote(String input) {
        return isQuote(null, input);
    }

    /**
     * In detect-only mode an empty QuoteMessage is returned as soon as a known layout is
     * recognised. Any exception during extraction, such as an old-format block too short to split,
     * makes the result null.
     */
    private static QuoteMessage parseInternal(ChatHelper.ChatMessage msg, String input, boolean detectOnly) {
        try {
            String quote = StringUtils.extractTagValue(input, "quote");

            // When no <quote> tag is found in the raw text, the input is Base64-decoded, with msg
            // passed along (it may be null), and searched again.
            if (TextUtils.isEmpty(quote)) {
                input = AppUtils.decodeBase64Text(msg, input);
                quote = StringUtils.extractTagValue(input, "quote");
            }

            if (TextUtils.isEmpty(quote)) {
                return null;
            }


            QuoteMessage quoteMessageObj = new QuoteMessage();

            // EMPTYQUOTEMSG is a sentinel meaning the tag is absent. A present but empty <qmsg>
            // therefore still takes this branch and becomes Location Share.
            String qmsg = StringUtils.extractTagValueOr(quote, "qmsg", "EMPTYQUOTEMSG");

            if (!qmsg.equals("EMPTYQUOTEMSG")) {
                if (detectOnly) {
                    return quoteMessageObj;
                }

                quoteMessageObj.qmsg = !TextUtils.isEmpty(qmsg) ? qmsg : "Location Share";
                quoteMessageObj.qid = StringUtils.extractTagValue(quote, "qid");
                // The sender name is taken from <user> when present, and from <uname> otherwise.
                quoteMessageObj.uname = (TextUtils.isEmpty(StringUtils.extractTagValue(quote, "user"))) ? StringUtils.extractTagValue(quote, "uname"): StringUtils.extractTagValue(quote, "user");
                quoteMessageObj.gname = StringUtils.extractTagValue(quote, "gname");
                quoteMessageObj.gid = StringUtils.extractTagValue(quote, "gid");
                quoteMessageObj.uid = StringUtils.extractTagValue(quote, "uid");
                // A missing or non-numeric time becomes -1.
                quoteMessageObj.time = StringUtils.toLong(StringUtils.extractTagValue(quote, "time"), -1);
                quoteMessageObj.rmsg = StringUtils.extractTagValue(quote, "rmsg");
            } else {
                // Blocks without <qmsg> may use the camel-case <qMsg> and <rMsg> layout.
                String qMsg = StringUtils.extractTagValueOr(quote, "qMsg", "EMPTYQUOTEMSG");

                if (qMsg.equals("EMPTYQUOTEMSG")) {
                    if (detectOnly) {
                        // In detect-only mode the oldest layout is accepted only if the input
                        // contains a closing </quote> tag.
                        if (input.contains("</quote>")) {
                            return quoteMessageObj;
                        } else {
                            return null;
                        }
                    }

                    // The oldest layout is plain text: the last ten characters are read as the
                    // time, and the rest is split on newlines into message and sender. For
                    // example, "Hi\nAnn\n1234567890" gives qmsg Hi, uname Ann and time 1234567890.
                    // Fewer than two lines throws, which yields null.
                    String mobileNumber = quote.substring( quote.length() - 10);
                    String[] quoteOldVer = quote.substring(0, quote.length() - 10).split("\n");

                    quoteMessageObj.qmsg = quoteOldVer[0]; //qmsg
                    quoteMessageObj.uname = quoteOldVer[1]; //uname
                    quoteMessageObj.time = StringUtils.toLong(mobileNumber, -1);
                    // The reply text is everything after </quote>; 8 is the length of that tag.
                    String quoteRMsg = input.substring(input.indexOf("</quote>") + 8);
                    quoteMessageObj.rmsg = quoteRMsg;
                } else {
                    if (detectOnly) {
                        return quoteMessageObj;
                    }

                    quoteMessageObj.qmsg = !TextUtils.isEmpty(qMsg) ? qMsg : "Location Share";
                    quoteMessageObj.uname = StringUtils.extractTagValue(quote, "user");
                    quoteMessageObj.time = StringUtils.toLong(
                            StringUtils.extractTagValue(quote, "time"), -1);
                    quoteMessageObj.rmsg = StringUtils.extractTagValue(quote, "rMsg");
                }
            }
            // Every full parse, whatever the layout, gets a summary built from the fields set
            // above.
            quoteMessageObj.summary = formatQuote(quoteMessageObj);
            return quoteMessageObj;
        } catch (Exception e) {
            return null;
        }
    }


    private static QuoteMessage parseQuoteString(String input, boolean detectOnly) {
        return parseInternal(null, input, detectOnly);
    }

    @Override
    public String toString() {
        return "";
    }
}
