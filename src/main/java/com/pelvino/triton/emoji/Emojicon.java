/*
 * Wraps one emoji string as a Parcelable value and keeps a static registry of the emoji in the
 * category arrays. Factories build instances from a BMP char, from a code point or from message
 * text. parseText strips EMOJI_PREFIX from live text but takes stored text whole. loadRegistry
 * must run before isRegistered or isRegisteredText; these compare getEmoji strings by linear
 * search and find nothing while the registry is empty.
 */
package com.pelvino.triton.emoji;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.emoji.popup.EmojiPopupController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Emojicon implements Parcelable {

    private int iconCode;
    private char emojiChar;
    private String emojiText;
    /**
     * fromCodePoint sets this to the code point in decimal, despite the name: 0x1F34F becomes
     * "127823". It stays null for instances built from a char or from text.
     */
    public String hexCode = null;

    public static final Parcelable.Creator<Emojicon> CREATOR = new Parcelable.Creator<Emojicon>() {
        public Emojicon createFromParcel(Parcel in) {
            return new Emojicon(in);
        }

        public Emojicon[] newArray(int size) {
            return new Emojicon[size];
        }
    };

    /**
     * Only emojiText is filled; iconCode and emojiChar keep their zero defaults.
     */
    public static Emojicon fromChar(char emojiChar) {
        Emojicon newInstance = new Emojicon();
        newInstance.hexCode = null;
        newInstance.emojiText = Character.toString(emojiChar);
        return newInstance;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        Emojicon newInstance = new Emojicon();
        newInstance.hexCode = "" + codePoint;
        newInstance.emojiText = codePointToString(codePoint);
        return newInstance;
    }

    public static Emojicon fromText(String messageText) {

        return parseText(false, messageText);
    }

    /**
     * Stored text is taken as the emoji itself. Live text must start with EMOJI_PREFIX, otherwise
     * null is returned.
     */
    public static Emojicon parseText(boolean fromDB, String messageText) {

        Emojicon emojicon = null;

        if (TextUtils.isEmpty(messageText)) {
            emojicon = null;
        } else {
            if (fromDB) {
                emojicon = new Emojicon(messageText);
            } else if (messageText.startsWith(EmojiPopupController.EMOJI_PREFIX)) {
                // replace drops every occurrence of the prefix, and whatever remains becomes the
                // emoji text.
                messageText = messageText.replace(EmojiPopupController.EMOJI_PREFIX, "");
                emojicon = new Emojicon(messageText);
            }
        }

        return emojicon;
    }


    public static boolean hasEmojiPrefix(String messageText) {

        boolean hasEmojiPrefix = false;

        if (messageText != null && messageText.startsWith(EmojiPopupController.EMOJI_PREFIX)) {
            hasEmojiPrefix = true;
        }

        return hasEmojiPrefix;
    }

    public static boolean isRegistered(Emojicon emojicon) {
        boolean isRegistered = false;

        if (emojicon == null) {
            isRegistered = false;
        } else {
            String emojiText = emojicon.getEmoji();
            if (TextUtils.isEmpty(emojiText)) {
                isRegistered = false;
            } else {
                // Matching is by exact string equality, so a char-built instance and a
                // code-point-built instance of the same emoji both match.
                for (Emojicon eC : registry) {
                    if (emojiText.equals(eC.getEmoji())) {
                        isRegistered = true;
                        break;
                    }
                }
            }
        }

        return isRegistered;
    }

    public static boolean isRegisteredText(String messageText) {
        // fromDB is true, so the whole text, with no prefix, must equal a registered emoji string.
        Emojicon emojicon = parseText(true, messageText);
        return isRegistered(emojicon);
    }


    public Emojicon() {

    }


    /**
     * Reads the fields in the same order writeToParcel writes them; changing either order breaks
     * unparcelling.
     */
    public Emojicon(Parcel source) {
        iconCode = source.readInt();
        emojiChar = (char) source.readInt();
        emojiText = source.readString();
        hexCode = source.readString();
    }

    public Emojicon(String emojiText) {
        this.emojiText = emojiText;
    }

    /**
     * A code point above 0xFFFF becomes a two-char surrogate pair, so 0x1F34F yields a string of
     * length 2.
     */
    public static String codePointToString(int codePoint) {
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        } else {
            return new String(Character.toChars(codePoint));
        }
    }


    public int describeContents() {
        return 0;
    }

    public String toEncodedText() {
        return AppUtils.encodeBase64(this.emojiText, true);
    }

    private static List<Emojicon> registry = new ArrayList<>();

    public static void loadRegistry() {
        // Clearing first lets repeated calls rebuild the list without duplicates. Reading the
        // category arrays here also runs their classes' static initializers.
        registry.clear();
        Emojicon[][] categories = new Emojicon[][] {
                EmojiPeople.faces,
                NatureEmojis.NATURE_EMOJIS,
                FoodEmojis.FOOD_EMOJIS,
                EmojiSports.sports,
                TransportEmojis.TRANSPORT_EMOJIS,
                ObjectEmojis.OBJECT_EMOJIS,
                EmojiSymbols.symbols
        };
        for (Emojicon[] lst : categories) {
            Collections.addAll(registry, lst);
        }
    }
    public String getEmoji() {
        return emojiText;
    }

    public String toString() {
        return "Emojicon{" +
                "icon=" + iconCode +
                ", value=" + emojiChar +
                ", emoji='" + emojiText + '\'' +
                ", hexaCode='" + hexCode + '\'' +
                '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconCode);
        dest.writeInt(this.emojiChar);
        dest.writeString(this.emojiText);
        dest.writeString(this.hexCode);
    }
}
