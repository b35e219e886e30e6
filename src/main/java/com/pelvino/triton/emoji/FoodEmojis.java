/*
 * Holds one category of emoji as a fixed array of Emojicon instances. The array is created once,
 * when the class is initialised; reading FOOD_EMOJIS in loadRegistry triggers that. Its order is
 * the order these entries take in the registry.
 */
package com.pelvino.triton.emoji;

public class FoodEmojis {

    /**
     * Most entries come from fromCodePoint, which gives a two-char string and a decimal hexCode,
     * such as "127823" for 0x1F34F. The single fromChar entry holds one BMP char, with hexCode
     * null. Registry lookup compares only the emoji strings, so both kinds behave the same there.
     * Adding an entry here is enough to register it at the next loadRegistry call, because that
     * method copies the whole array.
     */
    public static final Emojicon[] FOOD_EMOJIS = new Emojicon[] {
        Emojicon.fromCodePoint(0x1F34F), Emojicon.fromCodePoint(0x1F34E), Emojicon.fromCodePoint(0x1F350), Emojicon.fromCodePoint(0x1F34A),
        Emojicon.fromCodePoint(0x1F34B), Emojicon.fromCodePoint(0x1F34C), Emojicon.fromCodePoint(0x1F349), Emojicon.fromCodePoint(0x1F347),
        Emojicon.fromCodePoint(0x1F353), Emojicon.fromCodePoint(0x1F348), Emojicon.fromCodePoint(0x1F352), Emojicon.fromCodePoint(0x1F351),
        Emojicon.fromCodePoint(0x1F34D), Emojicon.fromCodePoint(0x1F345), Emojicon.fromCodePoint(0x1F346), Emojicon.fromCodePoint(0x1F336),
        Emojicon.fromCodePoint(0x1F33D), Emojicon.fromCodePoint(0x1F360), Emojicon.fromCodePoint(0x1F36F), Emojicon.fromCodePoint(0x1F35E),
        Emojicon.fromCodePoint(0x1F9C0), Emojicon.fromCodePoint(0x1F357), Emojicon.fromCodePoint(0x1F356), Emojicon.fromCodePoint(0x1F364),
        Emojicon.fromCodePoint(0x1F373), Emojicon.fromCodePoint(0x1F354), Emojicon.fromCodePoint(0x1F35F), Emojicon.fromCodePoint(0x1F32D),
        Emojicon.fromCodePoint(0x1F355), Emojicon.fromCodePoint(0x1F35D), Emojicon.fromCodePoint(0x1F32E), Emojicon.fromCodePoint(0x1F32F),
        Emojicon.fromCodePoint(0x1F35C), Emojicon.fromCodePoint(0x1F372), Emojicon.fromCodePoint(0x1F365), Emojicon.fromCodePoint(0x1F363),
        Emojicon.fromCodePoint(0x1F371), Emojicon.fromCodePoint(0x1F35B), Emojicon.fromCodePoint(0x1F359), Emojicon.fromCodePoint(0x1F35A),
        Emojicon.fromCodePoint(0x1F358), Emojicon.fromCodePoint(0x1F362), Emojicon.fromCodePoint(0x1F361), Emojicon.fromCodePoint(0x1F367),
        Emojicon.fromCodePoint(0x1F368), Emojicon.fromCodePoint(0x1F366), Emojicon.fromCodePoint(0x1F370), Emojicon.fromCodePoint(0x1F382),
        Emojicon.fromCodePoint(0x1F36E), Emojicon.fromCodePoint(0x1F36C), Emojicon.fromCodePoint(0x1F36D), Emojicon.fromCodePoint(0x1F36B),
        Emojicon.fromCodePoint(0x1F37F), Emojicon.fromCodePoint(0x1F369), Emojicon.fromCodePoint(0x1F36A), Emojicon.fromCodePoint(0x1F37A),
        Emojicon.fromCodePoint(0x1F37B), Emojicon.fromCodePoint(0x1F377), Emojicon.fromCodePoint(0x1F378), Emojicon.fromCodePoint(0x1F379),
        Emojicon.fromCodePoint(0x1F37E), Emojicon.fromCodePoint(0x1F376), Emojicon.fromCodePoint(0x1F375), Emojicon.fromChar('\u2615'),
        Emojicon.fromCodePoint(0x1F37C), Emojicon.fromCodePoint(0x1F374), Emojicon.fromCodePoint(0x1F37D)
    };
}
