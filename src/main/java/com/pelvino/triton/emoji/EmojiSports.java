/*
 * Holds the fixed list of emoji shown in the sports-and-activities group, as Emojicon values built
 * once when the class is first initialized. Entries below U+10000 go through fromChar, which takes
 * a single Java char. The rest go through fromCodePoint, because a code point above U+FFFF needs a
 * surrogate pair and cannot fit in one char.
 */
package com.pelvino.triton.emoji;

public class EmojiSports {

    /**
     * When adding an entry, choose fromChar or fromCodePoint by whether the value fits in 16 bits.
     * Hex digits are case-insensitive, so mixed spellings such as 0x1F3c8 and 0x1F3C8 are the same
     * number. Callers read the entries in the order they appear in this array.
     */
    public static final Emojicon[] sports = new Emojicon[]{

            Emojicon.fromChar('\u26BD'),
            Emojicon.fromCodePoint(0x1F3C0),
            Emojicon.fromCodePoint(0x1F3c8),
            Emojicon.fromChar('\u26BE'),
            Emojicon.fromCodePoint(0x1F3BE),
            Emojicon.fromCodePoint(0x1F3d0),
            Emojicon.fromCodePoint(0x1F3c9),
            Emojicon.fromCodePoint(0x1F3b1),
            Emojicon.fromChar('\u26f3'),
            Emojicon.fromCodePoint(0x1F3cc),
            Emojicon.fromCodePoint(0x1F3D3),
            Emojicon.fromCodePoint(0x1F3f8),
            Emojicon.fromCodePoint(0x1F3d2),
            Emojicon.fromCodePoint(0x1F3D1),
            Emojicon.fromCodePoint(0x1F3CF),
            Emojicon.fromCodePoint(0x1F3BF),
            Emojicon.fromChar('\u26f7'),
            Emojicon.fromCodePoint(0x1F3c2),
            Emojicon.fromChar('\u26F8'),
            Emojicon.fromCodePoint(0x1F3F9),
            Emojicon.fromCodePoint(0x1F3A3),
            Emojicon.fromCodePoint(0x1F6A3),
            Emojicon.fromCodePoint(0x1F3CA),
            Emojicon.fromCodePoint(0x1F3C4),
            Emojicon.fromCodePoint(0x1F6c0),
            Emojicon.fromChar('\u26f9'),
            Emojicon.fromCodePoint(0x1F3cb),
            Emojicon.fromCodePoint(0x1F6b4),
            Emojicon.fromCodePoint(0x1F6b5),
            Emojicon.fromCodePoint(0x1F3C7),
            Emojicon.fromCodePoint(0x1F574),
            Emojicon.fromCodePoint(0x1F3c6),
            Emojicon.fromCodePoint(0x1F3BD),
            Emojicon.fromCodePoint(0x1f3c5),
            Emojicon.fromCodePoint(0x1F396),
            Emojicon.fromCodePoint(0x1f397),
            Emojicon.fromCodePoint(0x1F3f5),
            Emojicon.fromCodePoint(0x1F39f),
            Emojicon.fromCodePoint(0x1f3Ad),
            Emojicon.fromCodePoint(0x1f3a8),
            Emojicon.fromCodePoint(0x1f3aA),
            Emojicon.fromCodePoint(0x1f3a4),
            Emojicon.fromCodePoint(0x1f3a7),
            Emojicon.fromCodePoint(0x1f3bc),
            Emojicon.fromCodePoint(0x1F3b9),
            Emojicon.fromCodePoint(0x1f3B7),
            Emojicon.fromCodePoint(0x1F3BA),
            Emojicon.fromCodePoint(0x1F3bb),
            Emojicon.fromCodePoint(0x1f3B8),
            Emojicon.fromCodePoint(0x1f3AC),
            Emojicon.fromCodePoint(0x1F3Ae),
            Emojicon.fromCodePoint(0x1f47e),
            Emojicon.fromCodePoint(0x1F3AF),
            Emojicon.fromCodePoint(0x1F3B2),
            Emojicon.fromCodePoint(0x1F3b0),
            Emojicon.fromCodePoint(0x1f3b3),

    };
}
