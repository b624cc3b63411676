/*
 * Holds chat colour constants, most of them as six-digit hex strings with no '#', and turns such a
 * string into an ARGB int with full alpha.
 */
package com.torderio.android.chat.commons;

public class ColorParser {

    public static final String COLOR_GRAY = "8E8E93";
    /**
     * This constant and LIGHT_GRAY carry a leading '#', this one with an alpha byte too. That is
     * the form Android's Color.parseColor reads; parseColor below cannot take it.
     */
    public static final String COLOR_BLUE_TRANSPARENT = "#88C4EEFD";

    public static final String COLOR_BRAND = "1d67f1";
    public static final String COLOR_WHITE = "ffffff";
    public static final String COLOR_BLACK = "000000";
    public static final String BG_COLOR = "f3f3f3";

    public static final String CHAT_BLACK =  "000000";
    public static final String CHAT_BLUE =  "0000cc";
    public static final String CHAT_RED =  "d81e3d";
    public static final String CHAT_GREEN =  "009900";
    public static final String CHAT_YELLOW =  "f59105";
    public static final String CHAT_PURPLE =  "9900cc";

    public static final String OTHER_CHAT_BG_COLOR =  "f0f3f6";

    public static final String LIGHT_GRAY = "#d8d8d8";

    // Turns an "RRGGBB" hex string into an opaque ARGB color int.
    public static int parseColor(String color) {
        int num = Integer.parseInt(color, 16);
        // For example, "8E8E93" parses to 0x8E8E93. Subtracting 0x1000000 gives a negative int
        // with the same bits as 0xFF8E8E93. A leading '#' makes parseInt throw
        // NumberFormatException.
        return num - 0x1000000;
    }

}
