/*
 * Finds phone numbers, web addresses, e-mail addresses and HTML anchors in chat text and turns
 * them into underlined spans or TextHolder lists. buildLinkedText backs setLinkedText and
 * setLinkedTextWithPrefix, and findLinks backs the link dialog. Both read anchors through
 * extractAnchors first, then scan with the combined linkPattern, and web matches only count after
 * isValidUrl accepts them. At most one LinkDialog is kept in currentDialog, and showing a new one
 * dismisses the previous one.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelvino.triton.ChatHelper;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.dialog.LinkDialog;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils
{
    /**
     * Alternatives are tried in the order phone, web address, e-mail at each position.
     */
    private static final Pattern linkPattern = Pattern.compile(Patterns.PHONE + "|" + Patterns.WEB_URL + "|" + Patterns.EMAIL_ADDRESS);
    private static final Pattern phoneEmailPattern = Pattern.compile(Patterns.PHONE + "|" + Patterns.EMAIL_ADDRESS);
    private static final Pattern webUrlPattern = Patterns.WEB_URL;
    private static LinkDialog currentDialog;
    private static Pattern anchorPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
    private static Pattern hrefPattern = Pattern.compile("\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))");

    private static SpannableStringBuilder buildLinkedText(String title, Object text, int color) {
        String messageText;
        if (text instanceof ChatHelper.ChatMessage) {
            messageText = ((ChatHelper.ChatMessage) text).text;
        } else {
            messageText = text.toString();
        }
        // The title is joined to the message before HTML is stripped, so all span offsets below
        // index into the combined plain text.
        String plainText = Html.fromHtml((title != null ? title : "") + messageText).toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(plainText);
        // Anchors are read from the message only, but their labels are searched in the full plain
        // text, so a label that also appears in the title is marked there too.
        List<ChatHelper.TextHolder> anchorLinks = extractAnchors(messageText, null);
        if (anchorLinks.size() > 0) {
            for (ChatHelper.TextHolder link : anchorLinks) {
                String linkText = link.label;
                // Every occurrence of the holder's label is marked, not just the first.
                int start = plainText.indexOf(linkText);
                while (start != -1) {
                    int end = start + linkText.length();
                    spannable.setSpan(new UnderlineSpan(), start, end, 0);
                    // A color of -1 means underline only.
                    if (color != -1) {
                        spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    // The search restarts one character after the previous start, so overlapping
                    // hits are also marked: label "aa" in "aaa" is marked at 0 and at 1.
                    start = plainText.indexOf(linkText, start + 1);
                    linkText = link.label;
                }
            }
        } else {
            Matcher matcher = linkPattern.matcher(plainText);
            while (matcher.find()) {
                String linkText = plainText.substring(matcher.start(), matcher.end());
                Matcher webMatcher = webUrlPattern.matcher(linkText);
                Matcher emailMatcher = phoneEmailPattern.matcher(linkText);

                boolean isLink = false;
                // Phone and e-mail matches always count; a web match counts only if isValidUrl
                // accepts it, so "example.com" stays plain because it has no scheme.
                if ((webMatcher.find() && LinkUtils.isValidUrl(linkText)) || emailMatcher.find()) {
                    isLink = true;
                }

                if (isLink) {
                    spannable.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), 0);
                    if (color != -1) {
                        spannable.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        return spannable;
    }

    public static void dismissDialog() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    public static List<String> extractUrls(String str) {
        List<String> list = new ArrayList<String>();
        Matcher matcher = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE).matcher(str);
        while (matcher.find()) {
            list.add(str.substring(matcher.start(0), matcher.end(0)));
        }
        return list;
    }

    private static String detectMediaType(String url) {
        // The type comes from the text after the last dot, compared case-sensitively: "clip.mp4"
        // gives video, while "clip.MP4" or "clip.mp4?x=1" gives "".
        String[] urlPieces = url.split("\\.");
        if (urlPieces.length == 0) return "";
        String type = urlPieces[ urlPieces.length - 1];
        if (type.equals("mp4") || type.equals("flv") || type.equals("m4a") || type.equals("3gp") || type.equals("mkv")) return "video";


        return "";
    }

    public static List<ChatHelper.TextHolder> findLinks(String text) {
        List<ChatHelper.TextHolder> result = new ArrayList<ChatHelper.TextHolder>();
        List<String> foundLinks = new ArrayList<String>();

        StringBuffer buf = new StringBuffer();
        // buf receives the text with anchor markup removed, so the pattern pass below does not
        // find the hrefs a second time.
        List<ChatHelper.TextHolder> anchorLinks = extractAnchors(text, buf);
        if (anchorLinks.size() != 0) {
            for (ChatHelper.TextHolder link : anchorLinks) {
                // Anchors are kept once per label; the first holder for a label wins.
                if (!foundLinks.contains(link.label)) {
                    foundLinks.add(link.label);
                    result.add(link);
                }
            }
            text = buf.toString();
        }

        Matcher matcher = linkPattern.matcher(text);
        while (matcher.find()) {
            String linkText = text.substring(matcher.start(), matcher.end());
            String link = "";
            // A match right after '@' gets '@' added to its label only: in "hi @host.com" the text
            // is "host.com" and the label "@host.com".
            if (matcher.start() > 0 && text.charAt(matcher.start() - 1) == '@') {
                link = '@' + linkText;
            } else {
                Matcher webMatcher = webUrlPattern.matcher(linkText);
                Matcher emailMatcher = phoneEmailPattern.matcher(linkText);

                if ((webMatcher.find() && LinkUtils.isValidUrl(linkText)) || emailMatcher.find()) {
                    link = linkText;
                }
            }

            // Labels are deduplicated across both the anchor pass and this pass.
            if (!TextUtils.isEmpty(link) && !foundLinks.contains(link)) {
                foundLinks.add(link);
                ChatHelper.TextHolder textHolder = new ChatHelper.TextHolder();
                textHolder.setText(linkText);
                textHolder.setLabel(link);
                result.add(textHolder);
            }
        }

        return result;
    }

    /**
     * Collects each distinct web match whose extension detectMediaType treats as video.
     */
    public static List<String> findVideoUrls(String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = webUrlPattern.matcher(text);
        while (matcher.find()) {
            String url = text.substring(matcher.start(), matcher.end());
            if (!result.contains(url)) {
                String type = detectMediaType(url);
                if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("video")) {
                    result.add(url);
                }
            }
        }

        return result;
    }

    /**
     * Each href attribute yields one holder whose text is the href value and whose label is the
     * anchor's inner text. A non-null buffer is overwritten with str minus all anchor markup; a
     * null buffer skips that work.
     */
    public static List<ChatHelper.TextHolder> extractAnchors(String str, StringBuffer buffer) {
        List<ChatHelper.TextHolder> list = new ArrayList<ChatHelper.TextHolder>();
        Matcher anchorMatcher = anchorPattern.matcher(str);

        String remaining = null;
        if (buffer != null) remaining = str;
        while (anchorMatcher.find()) {
            String attributes = anchorMatcher.group(1);
            String anchor = anchorMatcher.group(2);
            Matcher hrefMatcher = hrefPattern.matcher(attributes);
            while (hrefMatcher.find()) {
                String link = hrefMatcher.group(1);

                ChatHelper.TextHolder textHolder = new ChatHelper.TextHolder();
                textHolder.setText(link);
                textHolder.setLabel(anchor);
                list.add(textHolder);

            }
            if (buffer != null && remaining != null) {
                // replace removes every identical copy of this anchor's markup, not only this
                // match.
                remaining = remaining.replace(str.substring(anchorMatcher.start(), anchorMatcher.end()), "");
            }

        }
        if (remaining != null) {
            buffer.delete(0, buffer.length());
            buffer.append(remaining);
        }
        return list;
    }

    public static boolean isLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }

        // Text that is wholly a phone number or e-mail address is never treated as a link.
        if (phoneEmailPattern.matcher(link).matches()) {
            return false;
        }

        // Only lengths from 5 to 128 characters are considered.
        if (link.length() > 4 && link.length() <= 128) {
            Matcher webMatcher = webUrlPattern.matcher(link);
            if (webMatcher.find()) {
                return LinkUtils.isValidUrl(link);
            }

            // Catches scheme-prefixed addresses that the web pattern misses.
            if (extractUrls(link).size() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPhoneOrEmail(String str) {
        boolean result;
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(str);
        // find searches for a substring, so an address or number anywhere in str is enough.
        result = matcher.find();
        if (result) {
            return true;
        }
        matcher = Patterns.PHONE.matcher(str);
        return matcher.find();


    }

    public static boolean containsLink(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        Matcher matcher = linkPattern.matcher(message);
        return matcher.find();
    }

    private static boolean isValidUrl(String url) {
        boolean result = false;
        try {
            if (url.startsWith("www.")) {
                url = "http://" + url;
            }
            URL u = new URL(url);
            // toURI either returns a URI or throws, so the result is true exactly when both parses
            // succeed.
            if (u.toURI() != null || URLUtil.isValidUrl(url)) {
                result = true;
            }
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
        return result;
    }

    public static void setLinkedText(TextView textView, Object text, int color) {
        textView.setText(buildLinkedText(null, text, color), TextView.BufferType.SPANNABLE);
        textView.setFocusable(false);
    }

    public static void setLinkedTextWithPrefix(TextView textView, String title, Object text, int color) {
        textView.setText(buildLinkedText(title, text, color), TextView.BufferType.SPANNABLE);
        textView.setFocusable(false);
    }

    public static void showLinksDialog(Context context, String text) {
        List<ChatHelper.TextHolder> lst = findLinks(text);
        // With no links nothing happens, and any dialog already open stays up.
        if (lst.size() == 0) return;

        dismissDialog();
        currentDialog = new LinkDialog(context);
        currentDialog.setLinks(lst);
        currentDialog.show();
    }

    public static void showLinks(String text) {
        MainActivity mainActivity = MainActivity.getInstance();
        showLinksDialog(mainActivity, text);

    }
}
