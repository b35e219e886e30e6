/*
 * Supplies one category of emoji as a fixed array of Emojicon values. loadRegistry copies it into
 * the registry after EmojiSports.sports and before ObjectEmojis, keeping this order. The instances
 * are created when the class is first initialised. The array and the registry share the same
 * objects, since Collections.addAll copies references.
 */
package com.pelvino.triton.emoji;

//Transport Emojis:

public class TransportEmojis {

    /**
     * Each fromCodePoint entry holds a surrogate-pair string and a decimal hexCode; for example,
     * 0x1F697 gives "128663". Each fromChar entry holds one BMP char and has hexCode null. The
     * array's length is fixed by this initializer, so entries are added by editing this list, not
     * at runtime. Parcelling an entry writes iconCode, emojiChar, emojiText and hexCode. These
     * factories set only emojiText and hexCode, so the other two travel as zero. isRegistered
     * gives the same answer whatever the order of entries here.
     */
    public static final Emojicon[] TRANSPORT_EMOJIS = new Emojicon[] {
        Emojicon.fromCodePoint(0x1F697), Emojicon.fromCodePoint(0x1F695), Emojicon.fromCodePoint(0x1F699), Emojicon.fromCodePoint(0x1F68C),
        Emojicon.fromCodePoint(0x1F68E), Emojicon.fromCodePoint(0x1F3CE), Emojicon.fromCodePoint(0x1F693), Emojicon.fromCodePoint(0x1F691),
        Emojicon.fromCodePoint(0x1F692), Emojicon.fromCodePoint(0x1F690), Emojicon.fromCodePoint(0x1F69A), Emojicon.fromCodePoint(0x1F69B),
        Emojicon.fromCodePoint(0x1F69C), Emojicon.fromCodePoint(0x1F3CD), Emojicon.fromCodePoint(0x1F6B2), Emojicon.fromCodePoint(0x1F6A8),
        Emojicon.fromCodePoint(0x1F694), Emojicon.fromCodePoint(0x1F68D), Emojicon.fromCodePoint(0x1F698), Emojicon.fromCodePoint(0x1F696),
        Emojicon.fromCodePoint(0x1F6A1), Emojicon.fromCodePoint(0x1F6A0), Emojicon.fromCodePoint(0x1F69F), Emojicon.fromCodePoint(0x1F68B),
        Emojicon.fromCodePoint(0x1F683), Emojicon.fromCodePoint(0x1F69D), Emojicon.fromCodePoint(0x1F684), Emojicon.fromCodePoint(0x1F685),
        Emojicon.fromCodePoint(0x1F688), Emojicon.fromCodePoint(0x1F69E), Emojicon.fromCodePoint(0x1F682), Emojicon.fromCodePoint(0x1F686),
        Emojicon.fromCodePoint(0x1F687), Emojicon.fromCodePoint(0x1F68A), Emojicon.fromCodePoint(0x1F689), Emojicon.fromCodePoint(0x1F681),
        Emojicon.fromCodePoint(0x1F6E9), Emojicon.fromChar('\u2708'), Emojicon.fromCodePoint(0x1F6EB), Emojicon.fromCodePoint(0x1F6EC),
        Emojicon.fromChar('\u26F5'), Emojicon.fromCodePoint(0x1F6E5), Emojicon.fromCodePoint(0x1F6A4), Emojicon.fromChar('\u26F4'),
        Emojicon.fromCodePoint(0x1F6F3), Emojicon.fromCodePoint(0x1F680), Emojicon.fromCodePoint(0x1F6F0), Emojicon.fromCodePoint(0x1F4BA),
        Emojicon.fromChar('\u2693'), Emojicon.fromCodePoint(0x1F6A7), Emojicon.fromChar('\u26FD'), Emojicon.fromCodePoint(0x1F68F),
        Emojicon.fromCodePoint(0x1F6A6), Emojicon.fromCodePoint(0x1F6A5), Emojicon.fromCodePoint(0x1F3C1), Emojicon.fromCodePoint(0x1F6A2),
        Emojicon.fromCodePoint(0x1F3A2), Emojicon.fromCodePoint(0x1F3A0), Emojicon.fromCodePoint(0x1F3D7), Emojicon.fromCodePoint(0x1F301),
        Emojicon.fromCodePoint(0x1F5FC), Emojicon.fromCodePoint(0x1F3ED), Emojicon.fromChar('\u26F2'), Emojicon.fromChar('\u26F0'),
        Emojicon.fromCodePoint(0x1F3D4), Emojicon.fromCodePoint(0x1F5FB), Emojicon.fromCodePoint(0x1F30B), Emojicon.fromCodePoint(0x1F5FE),
        Emojicon.fromCodePoint(0x1F3D5), Emojicon.fromChar('\u26FA'), Emojicon.fromCodePoint(0x1F3DE), Emojicon.fromCodePoint(0x1F6E3),
        Emojicon.fromCodePoint(0x1F6E4), Emojicon.fromCodePoint(0x1F305), Emojicon.fromCodePoint(0x1F304), Emojicon.fromCodePoint(0x1F3DC),
        Emojicon.fromCodePoint(0x1F3D6), Emojicon.fromCodePoint(0x1F3DD), Emojicon.fromCodePoint(0x1F307), Emojicon.fromCodePoint(0x1F306),
        Emojicon.fromCodePoint(0x1F3D9), Emojicon.fromCodePoint(0x1F320), Emojicon.fromCodePoint(0x1F309), Emojicon.fromCodePoint(0x1F30C),
        Emojicon.fromCodePoint(0x1F386), Emojicon.fromCodePoint(0x1F387), Emojicon.fromCodePoint(0x1F3D8), Emojicon.fromCodePoint(0x1F3F0),
        Emojicon.fromCodePoint(0x1F3EF), Emojicon.fromCodePoint(0x1F3DF), Emojicon.fromCodePoint(0x1F5FD), Emojicon.fromCodePoint(0x1F3E0),
        Emojicon.fromCodePoint(0x1F3E1), Emojicon.fromCodePoint(0x1F3DA), Emojicon.fromCodePoint(0x1F3E2), Emojicon.fromCodePoint(0x1F3EC),
        Emojicon.fromCodePoint(0x1F3E3), Emojicon.fromCodePoint(0x1F3E4), Emojicon.fromCodePoint(0x1F3E5), Emojicon.fromCodePoint(0x1F3E6),
        Emojicon.fromCodePoint(0x1F3E8), Emojicon.fromCodePoint(0x1F3EA), Emojicon.fromCodePoint(0x1F3EB), Emojicon.fromCodePoint(0x1F3E9),
        Emojicon.fromCodePoint(0x1F492), Emojicon.fromCodePoint(0x1F3DB), Emojicon.fromChar('\u26EA'), Emojicon.fromCodePoint(0x1F54C),
        Emojicon.fromCodePoint(0x1F54B)
    };
}
