/*
 * Supplies one category of emoji as a fixed array of Emojicon values. The array is built once,
 * when the class is first initialised. loadRegistry reads it right after EmojiPeople.faces and
 * before FoodEmojis, copying its entries into the shared registry in this order. Lookups in
 * isRegistered and isRegisteredText go through that registry rather than this array, so changes
 * here take effect only once loadRegistry runs again. The array's position in the category list
 * also sets where these entries fall in each scan of the registry.
 */
package com.pelvino.triton.emoji;

//Nature Emojis:

public class NatureEmojis {
    
    /**
     * Each entry is built eagerly during static initialisation. fromCodePoint is used for code
     * points above 0xFFFF, yielding a surrogate pair and a decimal hexCode: 0x1F436 gives
     * "128054". fromChar is used for single BMP chars and leaves hexCode null. This mix matters
     * only to code that reads hexCode or the string length, since isRegistered compares getEmoji
     * strings only. If the same emoji also appears in another category array, the registry holds
     * it twice, and isRegistered still stops at the first match. Collections.addAll copies
     * references, so the registry shares these very objects.
     */
    public static final Emojicon[] NATURE_EMOJIS = new Emojicon[] {
        Emojicon.fromCodePoint(0x1F436), Emojicon.fromCodePoint(0x1F431), Emojicon.fromCodePoint(0x1F42D), Emojicon.fromCodePoint(0x1F439),
        Emojicon.fromCodePoint(0x1F430), Emojicon.fromCodePoint(0x1F43B), Emojicon.fromCodePoint(0x1F43C), Emojicon.fromCodePoint(0x1F428),
        Emojicon.fromCodePoint(0x1F42F), Emojicon.fromCodePoint(0x1F981), Emojicon.fromCodePoint(0x1F42E), Emojicon.fromCodePoint(0x1F437),
        Emojicon.fromCodePoint(0x1F43D), Emojicon.fromCodePoint(0x1F438), Emojicon.fromCodePoint(0x1F419), Emojicon.fromCodePoint(0x1F435),
        Emojicon.fromCodePoint(0x1F648), Emojicon.fromCodePoint(0x1F649), Emojicon.fromCodePoint(0x1F64A), Emojicon.fromCodePoint(0x1F412),
        Emojicon.fromCodePoint(0x1F414), Emojicon.fromCodePoint(0x1F427), Emojicon.fromCodePoint(0x1F426), Emojicon.fromCodePoint(0x1F424),
        Emojicon.fromCodePoint(0x1F423), Emojicon.fromCodePoint(0x1F425), Emojicon.fromCodePoint(0x1F43A), Emojicon.fromCodePoint(0x1F417),
        Emojicon.fromCodePoint(0x1F434), Emojicon.fromCodePoint(0x1F984), Emojicon.fromCodePoint(0x1F41D), Emojicon.fromCodePoint(0x1F41B),
        Emojicon.fromCodePoint(0x1F40C), Emojicon.fromCodePoint(0x1F41E), Emojicon.fromCodePoint(0x1F41C), Emojicon.fromCodePoint(0x1F577),
        Emojicon.fromCodePoint(0x1F982), Emojicon.fromCodePoint(0x1F980), Emojicon.fromCodePoint(0x1F40D), Emojicon.fromCodePoint(0x1F422),
        Emojicon.fromCodePoint(0x1F420), Emojicon.fromCodePoint(0x1F41F), Emojicon.fromCodePoint(0x1F421), Emojicon.fromCodePoint(0x1F42C),
        Emojicon.fromCodePoint(0x1F433), Emojicon.fromCodePoint(0x1F40B), Emojicon.fromCodePoint(0x1F40A), Emojicon.fromCodePoint(0x1F406),
        Emojicon.fromCodePoint(0x1F405), Emojicon.fromCodePoint(0x1F403), Emojicon.fromCodePoint(0x1F402), Emojicon.fromCodePoint(0x1F404),
        Emojicon.fromCodePoint(0x1F42A), Emojicon.fromCodePoint(0x1F42B), Emojicon.fromCodePoint(0x1F418), Emojicon.fromCodePoint(0x1F410),
        Emojicon.fromCodePoint(0x1F40F), Emojicon.fromCodePoint(0x1F411), Emojicon.fromCodePoint(0x1F40E), Emojicon.fromCodePoint(0x1F416),
        Emojicon.fromCodePoint(0x1F400), Emojicon.fromCodePoint(0x1F401), Emojicon.fromCodePoint(0x1F413), Emojicon.fromCodePoint(0x1F983),
        Emojicon.fromCodePoint(0x1F54A), Emojicon.fromCodePoint(0x1F415), Emojicon.fromCodePoint(0x1F429), Emojicon.fromCodePoint(0x1F408),
        Emojicon.fromCodePoint(0x1F407), Emojicon.fromCodePoint(0x1F43F), Emojicon.fromCodePoint(0x1F43E), Emojicon.fromCodePoint(0x1F409),
        Emojicon.fromCodePoint(0x1F432), Emojicon.fromCodePoint(0x1F335), Emojicon.fromCodePoint(0x1F332), Emojicon.fromCodePoint(0x1F333),
        Emojicon.fromCodePoint(0x1F334), Emojicon.fromCodePoint(0x1F33F), Emojicon.fromCodePoint(0x1F340), Emojicon.fromCodePoint(0x1F38D),
        Emojicon.fromCodePoint(0x1F38B), Emojicon.fromCodePoint(0x1F343), Emojicon.fromCodePoint(0x1F342), Emojicon.fromCodePoint(0x1F341),
        Emojicon.fromCodePoint(0x1F33E), Emojicon.fromCodePoint(0x1F33A), Emojicon.fromCodePoint(0x1F33B), Emojicon.fromCodePoint(0x1F339),
        Emojicon.fromCodePoint(0x1F337), Emojicon.fromCodePoint(0x1F33C), Emojicon.fromCodePoint(0x1F338), Emojicon.fromCodePoint(0x1F490),
        Emojicon.fromCodePoint(0x1F344), Emojicon.fromCodePoint(0x1F330), Emojicon.fromCodePoint(0x1F383), Emojicon.fromCodePoint(0x1F41A),
        Emojicon.fromCodePoint(0x1F578), Emojicon.fromCodePoint(0x1F30D), Emojicon.fromCodePoint(0x1F30E), Emojicon.fromCodePoint(0x1F30F),
        Emojicon.fromCodePoint(0x1F315), Emojicon.fromCodePoint(0x1F316), Emojicon.fromCodePoint(0x1F317), Emojicon.fromCodePoint(0x1F318),
        Emojicon.fromCodePoint(0x1F311), Emojicon.fromCodePoint(0x1F312), Emojicon.fromCodePoint(0x1F313), Emojicon.fromCodePoint(0x1F314),
        Emojicon.fromCodePoint(0x1F31A), Emojicon.fromCodePoint(0x1F31D), Emojicon.fromCodePoint(0x1F31B), Emojicon.fromCodePoint(0x1F31C),
        Emojicon.fromCodePoint(0x1F31E), Emojicon.fromCodePoint(0x1F319), Emojicon.fromChar('\u2B50'), Emojicon.fromChar('\u2604'),
        Emojicon.fromChar('\u2600'), Emojicon.fromCodePoint(0x1F324), Emojicon.fromChar('\u26C5'), Emojicon.fromCodePoint(0x1F325),
        Emojicon.fromCodePoint(0x1F326), Emojicon.fromChar('\u2601'), Emojicon.fromCodePoint(0x1F327), Emojicon.fromChar('\u26C8'),
        Emojicon.fromChar('\u26A1'), Emojicon.fromCodePoint(0x1F4A5), Emojicon.fromChar('\u2744'), Emojicon.fromCodePoint(0x1F328),
        Emojicon.fromChar('\u2603'), Emojicon.fromChar('\u26C4'), Emojicon.fromCodePoint(0x1F32C), Emojicon.fromCodePoint(0x1F4A8),
        Emojicon.fromCodePoint(0x1F32A), Emojicon.fromCodePoint(0x1F32B), Emojicon.fromChar('\u2602'), Emojicon.fromChar('\u2614'),
        Emojicon.fromCodePoint(0x1F4A6), Emojicon.fromCodePoint(0x1F4A7), Emojicon.fromCodePoint(0x1F30A)
    };

}
