/*
 * Supplies one category of emoji as a fixed array of Emojicon values. loadRegistry copies it into
 * the registry after TransportEmojis and before EmojiSymbols.symbols. Every entry is created
 * during static initialisation, so the first loadRegistry call also pays for building the whole
 * array. Entries reach the registry in the order written here, and isRegistered walks the registry
 * in that order, stopping at the first string match.
 */
package com.pelvino.triton.emoji;

//Object Emojis:

public class ObjectEmojis {

    /**
     * Entries mix two factories. fromCodePoint takes code points above 0xFFFF and stores a
     * two-char surrogate-pair string plus a decimal hexCode, so 0x1F4F1 gives "128241". fromChar
     * takes a single BMP char, as in the first entry, and leaves hexCode null with a string of
     * length 1. A parsed message matches an entry only when its text, with the prefix removed, is
     * exactly that string; text with any extra trailing char, such as a variation selector, does
     * not match. To add an emoji, append it with the factory that fits its range. Removing one
     * drops it from the registry at the next loadRegistry call.
     */
    public static final Emojicon[] OBJECT_EMOJIS = new Emojicon[] {
        Emojicon.fromChar('\u231A'), Emojicon.fromCodePoint(0x1F4F1), Emojicon.fromCodePoint(0x1F4F2), Emojicon.fromCodePoint(0x1F4BB),
        Emojicon.fromChar('\u2328'), Emojicon.fromCodePoint(0x1F5A5), Emojicon.fromCodePoint(0x1F5A8), Emojicon.fromCodePoint(0x1F5B1),
        Emojicon.fromCodePoint(0x1F5B2), Emojicon.fromCodePoint(0x1F579), Emojicon.fromCodePoint(0x1F5DC), Emojicon.fromCodePoint(0x1F4BD),
        Emojicon.fromCodePoint(0x1F4BE), Emojicon.fromCodePoint(0x1F4BF), Emojicon.fromCodePoint(0x1F4C0), Emojicon.fromCodePoint(0x1F4FC),
        Emojicon.fromCodePoint(0x1F4F7), Emojicon.fromCodePoint(0x1F4F8), Emojicon.fromCodePoint(0x1F4F9), Emojicon.fromCodePoint(0x1F3A5),
        Emojicon.fromCodePoint(0x1F4FD), Emojicon.fromCodePoint(0x1F39E), Emojicon.fromCodePoint(0x1F4DE), Emojicon.fromChar('\u260E'),
        Emojicon.fromCodePoint(0x1F4DF), Emojicon.fromCodePoint(0x1F4E0), Emojicon.fromCodePoint(0x1F4FA), Emojicon.fromCodePoint(0x1F4FB),
        Emojicon.fromCodePoint(0x1F399), Emojicon.fromCodePoint(0x1F39A), Emojicon.fromCodePoint(0x1F39B), Emojicon.fromChar('\u23F1'),
        Emojicon.fromChar('\u23F2'), Emojicon.fromChar('\u23F0'), Emojicon.fromCodePoint(0x1F570), Emojicon.fromChar('\u23F3'),
        Emojicon.fromChar('\u231B'), Emojicon.fromCodePoint(0x1F4E1), Emojicon.fromCodePoint(0x1F50B), Emojicon.fromCodePoint(0x1F50C),
        Emojicon.fromCodePoint(0x1F4A1), Emojicon.fromCodePoint(0x1F526), Emojicon.fromCodePoint(0x1F56F), Emojicon.fromCodePoint(0x1F5D1),
        Emojicon.fromCodePoint(0x1F6E2), Emojicon.fromCodePoint(0x1F4B8), Emojicon.fromCodePoint(0x1F4B5), Emojicon.fromCodePoint(0x1F4B4),
        Emojicon.fromCodePoint(0x1F4B7), Emojicon.fromCodePoint(0x1F4B6), Emojicon.fromCodePoint(0x1F4B0), Emojicon.fromCodePoint(0x1F4B3),
        Emojicon.fromCodePoint(0x1F48E), Emojicon.fromChar('\u2696'), Emojicon.fromCodePoint(0x1F527), Emojicon.fromCodePoint(0x1F528),
        Emojicon.fromChar('\u2692'), Emojicon.fromCodePoint(0x1F6E0), Emojicon.fromChar('\u26CF'), Emojicon.fromCodePoint(0x1F529),
        Emojicon.fromChar('\u2699'), Emojicon.fromChar('\u26D3'), Emojicon.fromCodePoint(0x1F52B), Emojicon.fromCodePoint(0x1F4A3),
        Emojicon.fromCodePoint(0x1F52A), Emojicon.fromCodePoint(0x1F5E1), Emojicon.fromChar('\u2694'), Emojicon.fromCodePoint(0x1F6E1),
        Emojicon.fromCodePoint(0x1F6AC), Emojicon.fromChar('\u2620'), Emojicon.fromChar('\u26B0'), Emojicon.fromChar('\u26B1'),
        Emojicon.fromCodePoint(0x1F3FA), Emojicon.fromCodePoint(0x1F52E), Emojicon.fromCodePoint(0x1F4FF), Emojicon.fromCodePoint(0x1F488),
        Emojicon.fromChar('\u2697'), Emojicon.fromCodePoint(0x1F52C), Emojicon.fromCodePoint(0x1F52D), Emojicon.fromCodePoint(0x1F573),
        Emojicon.fromCodePoint(0x1F48A), Emojicon.fromCodePoint(0x1F489), Emojicon.fromCodePoint(0x1F321), Emojicon.fromCodePoint(0x1F3F7),
        Emojicon.fromCodePoint(0x1F516), Emojicon.fromCodePoint(0x1F6BD), Emojicon.fromCodePoint(0x1F6BF), Emojicon.fromCodePoint(0x1F6C1),
        Emojicon.fromCodePoint(0x1F511), Emojicon.fromCodePoint(0x1F5DD), Emojicon.fromCodePoint(0x1F6CB), Emojicon.fromCodePoint(0x1F6CC),
        Emojicon.fromCodePoint(0x1F6CF), Emojicon.fromCodePoint(0x1F6AA), Emojicon.fromCodePoint(0x1F6CE), Emojicon.fromCodePoint(0x1F5BC),
        Emojicon.fromCodePoint(0x1F5FA), Emojicon.fromChar('\u26F1'), Emojicon.fromCodePoint(0x1F5FF), Emojicon.fromCodePoint(0x1F6CD),
        Emojicon.fromCodePoint(0x1F388), Emojicon.fromCodePoint(0x1F38F), Emojicon.fromCodePoint(0x1F380), Emojicon.fromCodePoint(0x1F381),
        Emojicon.fromCodePoint(0x1F38A), Emojicon.fromCodePoint(0x1F389), Emojicon.fromCodePoint(0x1F390), Emojicon.fromCodePoint(0x1F38C),
        Emojicon.fromCodePoint(0x1F3EE), Emojicon.fromChar('\u2709'), Emojicon.fromCodePoint(0x1F4E9), Emojicon.fromCodePoint(0x1F4E8),
        Emojicon.fromCodePoint(0x1F4E7), Emojicon.fromCodePoint(0x1F48C), Emojicon.fromCodePoint(0x1F4EE), Emojicon.fromCodePoint(0x1F4EA),
        Emojicon.fromCodePoint(0x1F4EB), Emojicon.fromCodePoint(0x1F4EC), Emojicon.fromCodePoint(0x1F4ED), Emojicon.fromCodePoint(0x1F4E6),
        Emojicon.fromCodePoint(0x1F4EF), Emojicon.fromCodePoint(0x1F4E5), Emojicon.fromCodePoint(0x1F4E4), Emojicon.fromCodePoint(0x1F4DC),
        Emojicon.fromCodePoint(0x1F4C3), Emojicon.fromCodePoint(0x1F4D1), Emojicon.fromCodePoint(0x1F4CA), Emojicon.fromCodePoint(0x1F4C8),
        Emojicon.fromCodePoint(0x1F4C9), Emojicon.fromCodePoint(0x1F4C4), Emojicon.fromCodePoint(0x1F4C5), Emojicon.fromCodePoint(0x1F4C6),
        Emojicon.fromCodePoint(0x1F5D3), Emojicon.fromCodePoint(0x1F4C7), Emojicon.fromCodePoint(0x1F5C3), Emojicon.fromCodePoint(0x1F5F3),
        Emojicon.fromCodePoint(0x1F5C4), Emojicon.fromCodePoint(0x1F4CB), Emojicon.fromCodePoint(0x1F5D2), Emojicon.fromCodePoint(0x1F4C1),
        Emojicon.fromCodePoint(0x1F4C2), Emojicon.fromCodePoint(0x1F5C2), Emojicon.fromCodePoint(0x1F5DE), Emojicon.fromCodePoint(0x1F4F0),
        Emojicon.fromCodePoint(0x1F4D3), Emojicon.fromCodePoint(0x1F4D5), Emojicon.fromCodePoint(0x1F4D7), Emojicon.fromCodePoint(0x1F4D8),
        Emojicon.fromCodePoint(0x1F4D9), Emojicon.fromCodePoint(0x1F4D4), Emojicon.fromCodePoint(0x1F4D2), Emojicon.fromCodePoint(0x1F4DA),
        Emojicon.fromCodePoint(0x1F4D6), Emojicon.fromCodePoint(0x1F517), Emojicon.fromCodePoint(0x1F4CE), Emojicon.fromCodePoint(0x1F587),
        Emojicon.fromChar('\u2702'), Emojicon.fromCodePoint(0x1F4D0), Emojicon.fromCodePoint(0x1F4CF), Emojicon.fromCodePoint(0x1F4CC),
        Emojicon.fromCodePoint(0x1F4CD), Emojicon.fromCodePoint(0x1F3F3), Emojicon.fromCodePoint(0x1F3F4), Emojicon.fromCodePoint(0x1F510),
        Emojicon.fromCodePoint(0x1F512), Emojicon.fromCodePoint(0x1F513), Emojicon.fromCodePoint(0x1F50F), Emojicon.fromCodePoint(0x1F58A),
        Emojicon.fromCodePoint(0x1F58B), Emojicon.fromChar('\u2712'), Emojicon.fromCodePoint(0x1F4DD), Emojicon.fromChar('\u270F'),
        Emojicon.fromCodePoint(0x1F58D), Emojicon.fromCodePoint(0x1F58C), Emojicon.fromCodePoint(0x1F50D), Emojicon.fromCodePoint(0x1F50E)
    };

}
