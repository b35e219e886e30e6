/*
 * Provides static helpers that null-guard, parse, hash, escape and re-encode strings for the rest
 * of the SDK. Many methods are one-line aliases that forward to a core routine such as nonNull,
 * parseBoolean, parseInt, parseLong, sanitize, encodeUrl, decodeBase64, compress or decompress, so
 * a change to a core routine changes every alias. The number and flag parsers return the caller's
 * default instead of throwing, and the base64 and inflate decoders hand back their input when
 * decoding fails. The only shared state is the static dateFormat instance.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * String, number and encoding helpers of the SDK. Text fields that the server marks as base64 go
 * through encode/decodeBase64; IM bodies travel deflated and base64-encoded (compress/decompress);
 * database columns that are kept encoded use escapeKey/escapeValue, which never yield a quote.
 */
final class StringUtils {

    /** Server timestamps, "yyyy-MM-dd HH:mm:ss" in server (UTC) time after toServerTime. */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Private so the class is only used through its static methods.
     */
    private StringUtils() {
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static boolean hasText(String s) {
        // Whitespace-only input counts as no text here, while isEmpty treats "  " as non-empty.
        return s != null && s.trim().length() != 0;
    }

    static String nonNull(String s) {
        return s == null ? "" : s;
    }

    static String orEmpty(String s) {
        return nonNull(s);
    }

    static String toSafeString(String s) {
        return nonNull(s);
    }

    static boolean isChanged(String newValue, String oldValue) {
        // TextUtils.equals treats two nulls as equal, so null to null is no change, but null to ""
        // is a change.
        return !TextUtils.equals(newValue, oldValue);
    }

    static boolean isDifferent(String a, String b) {
        return isChanged(a, b);
    }

    // ----- numbers and flags -----

    static boolean parseBoolean(String s, boolean def) {
        if (s == null) return def;
        // Trimming first lets " Yes " read as true; matching is case-insensitive for the words but
        // "1" and "0" must match exactly.
        s = s.trim();
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no")) return false;
        return def;
    }

    static boolean toBoolean(String s, boolean def) {
        return parseBoolean(s, def);
    }

    static boolean toBooleanOrDefault(String s, boolean def) {
        return parseBoolean(s, def);
    }

    /** A recall value is active when it reads as true. */
    static boolean isRecallActive(String recall, boolean def) {
        return parseBoolean(recall, def);
    }

    static int parseInt(String s, int def) {
        try {
            // The input is trimmed, so " 42 " gives 42, while "4.2" or a value past the int range
            // throws NumberFormatException and yields def.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    static int toIntOrDefault(String s, int def) {
        return parseInt(s, def);
    }

    static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long toLong(String s, long def) {
        return parseLong(s, def);
    }

    static long toLongOrDefault(String s, long def) {
        return parseLong(s, def);
    }

    static long parseLongOrDefault(String s, long def) {
        return parseLong(s, def);
    }

    /**
     * The number after the last '_' of a file name, before its extension: "st_5000.jpg" gives
     * 5000. Any other name gives def.
     */
    static long durationSuffix(String path, long def) {
        if (path == null) return def;
        // Only the last path segment is examined, so underscores in directory names are ignored.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) name = name.substring(0, dot);
        int us = name.lastIndexOf('_');
        // "clip.mp4" has no '_' and gives def; "a_b.mp4" yields the suffix "b", which fails
        // parseLong and also gives def.
        return us < 0 ? def : parseLong(name.substring(us + 1), def);
    }

    static List<String> splitList(String s) {
        List<String> list = new ArrayList<>();
        if (s == null) return list;
        // Blank items are dropped and the kept ones trimmed: "a, ,b," gives [a, b].
        for (String item : s.split(",")) {
            if (item.trim().length() != 0) list.add(item.trim());
        }
        return list;
    }

    // ----- time -----

    static long toServerTime(long localTime) {
        // The offset is taken at the given instant, so daylight saving is applied; in a zone at
        // UTC+2 the result is 7,200,000 ms earlier.
        return localTime - TimeZone.getDefault().getOffset(localTime);
    }

    static long toLocalTime(long serverTime) {
        return serverTime + TimeZone.getDefault().getOffset(serverTime);
    }

    static long parseTime(long time) {
        return toServerTime(time);
    }

    // ----- ids -----

    static String generateId() {
        // A random UUID without its dashes, always 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String newId() {
        return generateId();
    }

    static String newKey() {
        return generateId();
    }

    static String uniqueId(String prefix) {
        // Two calls with the same prefix in the same millisecond produce the same string.
        return nonNull(prefix) + System.currentTimeMillis();
    }

    static String deviceIdentifier(Context context) {
        String id = null;
        if (context != null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // When no context is given or ANDROID_ID is empty, a new random id is returned on each
        // call, so the result then differs between calls.
        return TextUtils.isEmpty(id) ? generateId() : id;
    }

    static String hashOf(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(nonNull(s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Formatter prints a negative byte as its unsigned value, so -1 becomes "ff" and the
            // digest gives 32 lowercase hex characters.
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If the digest cannot be computed, the hex of String.hashCode is used, which is
            // shorter and not the same format.
            return Integer.toHexString(nonNull(s).hashCode());
        }
    }

    // ----- names and numbers -----

    static String sanitize(String s) {
        return nonNull(s).trim();
    }

    static String formatName(String s) {
        return sanitize(s);
    }

    static String normalize(String s) {
        return sanitize(s);
    }

    static String normalizeId(String s) {
        return sanitize(s);
    }

    static String toKey(String s) {
        return nonNull(s).toLowerCase(Locale.US);
    }

    static String normalizeNumber(String s) {
        // Drops whitespace, parentheses and hyphens, so "(555) 123-4567" becomes "5551234567".
        return nonNull(s).replaceAll("[\\s()\\-]", "");
    }

    /** An account id or number that a login can use: non-empty, without spaces. */
    static boolean isValidNumber(String s) {
        // Only the space character is checked; other whitespace passes.
        return !TextUtils.isEmpty(s) && !s.contains(" ");
    }

    static String formatPin(String pin) {
        // Keeps digits only: "12-34 " gives "1234".
        return nonNull(pin).replaceAll("\\D", "");
    }

    // ----- XML, URL and base64 -----

    static String escapeXml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // '&' is handled like the other four characters, each producing its own entity, so
            // already-escaped input such as "&lt;" is escaped again to "&amp;lt;".
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String escapeText(String s) {
        return escapeXml(s);
    }

    static String encodeUrl(String s) {
        try {
            // Uses form encoding, so a space becomes '+' rather than "%20".
            return URLEncoder.encode(nonNull(s), "UTF-8");
        } catch (Exception e) {
            // Reached only if the UTF-8 charset is reported unsupported; the raw text is then
            // returned.
            return nonNull(s);
        }
    }

    static String encodeParam(String s) {
        return encodeUrl(s);
    }

    static String encodeToken(String token) {
        return encodeUrl(token);
    }

    static String encode(String s) {
        // NO_WRAP keeps the output on one line; the DEFAULT flag in the overload below inserts
        // line breaks into long output.
        return Base64.encodeToString(nonNull(s).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String encode(byte[] data, boolean noWrap) {
        return Base64.encodeToString(data, noWrap ? Base64.NO_WRAP : Base64.DEFAULT);
    }

    static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /** Base64 of the UTF-8 text. */
    static String encodeXml(String s, boolean noWrap) {
        return encode(nonNull(s).getBytes(StandardCharsets.UTF_8), noWrap);
    }

    static String encodeText(String s, boolean noWrap) {
        return encodeXml(s, noWrap);
    }

    /** Decodes base64 text; text that is not base64 comes back as it is. */
    static String decodeBase64(String s) {
        if (TextUtils.isEmpty(s)) return nonNull(s);
        try {
            // The input is returned only when the decoder throws IllegalArgumentException; any
            // input the decoder accepts is turned into text even if it was not meant as base64.
            return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String decodeText(String s) {
        return decodeBase64(s);
    }

    /** Encodes a database column value; the result holds no quote. */
    static String escapeKey(String s) {
        return encode(s);
    }

    static String escapeValue(String s) {
        // Pairs with escapeKey: it decodes the base64 that escapeKey produced back to the original
        // text.
        return decodeBase64(s);
    }

    static String decrypt(String s) {
        return escapeValue(s);
    }

    // ----- IM bodies -----

    /** Deflates the text and encodes it in base64. */
    static String compress(boolean noWrap, String s) {
        Deflater deflater = new Deflater();
        deflater.setInput(nonNull(s).getBytes(StandardCharsets.UTF_8));
        // finish() must come before the loop, otherwise finished() never becomes true and the loop
        // does not end.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            // Each pass writes only the bytes deflate produced, up to the 1 KB buffer size.
            out.write(buf, 0, deflater.deflate(buf));
        }
        // Frees the deflater's native memory; the buffered bytes are already in out.
        deflater.end();
        return encode(out.toByteArray(), noWrap);
    }

    static String encodeText(boolean noWrap, String s) {
        return compress(noWrap, s);
    }

    /** Reverses compress; text that is not in that form comes back as it is. */
    static String decompress(String s) {
        if (TextUtils.isEmpty(s)) return nonNull(s);
        Inflater inflater = new Inflater();
        try {
            // A bad base64 string throws IllegalArgumentException here and falls to the catch,
            // returning the input.
            inflater.setInput(Base64.decode(s, Base64.DEFAULT));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // With no output and the inflater waiting for more input or a preset dictionary,
                // the loop could never finish, so the input text is returned instead.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) return s;
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | DataFormatException e) {
            return s;
        } finally {
            // Runs on every path, including the early returns, so the native inflater memory is
            // always released.
            inflater.end();
        }
    }

    static String decodeImBody(boolean noWrap, String s) {
        return decompress(s);
    }

    static String toDisplayText(String s) {
        return decompress(s);
    }

    static String formatMessage(String s) {
        return nonNull(s).trim();
    }

    static String formatMessage(String s, boolean trim) {
        // With trim false only null is replaced by "", and surrounding whitespace is kept.
        return trim ? formatMessage(s) : nonNull(s);
    }

    static String encodeForMessage(String path) {
        return nonNull(path);
    }

    /** A "pstncall" push carries its payload in base64. */
    static String parsePstnCall(String payload) {
        return decodeBase64(payload);
    }
}
