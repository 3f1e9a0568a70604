package com.torberex.gma.core.helpers;

import com.torberex.gma.core.android.Log;

public class ColorHelper {

    /**
     * Verify if the value is a hex color of the form #RRGGBB.
     *
     * @param value which may be a color.
     * @return If the value is a hex color.
     */
    public static boolean isHexColor(String value) {
        // Only the prefix and the length are checked, not whether the characters are hex. A null
        // value throws.
        return value.startsWith("#") && value.length() == 7;
    }

    /**
     * Convert an Android color to a #RRGGBB string.
     *
     * @param argbColor the color in ARGB format
     * @return a string of this color in #RRGGBB format
     */
    public static String intColorToRGBString(int argbColor) {
        Log.v("public String intColorToRGBString(intColor='", argbColor, "')");

        // Alpha is masked off, so 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", argbColor & 0x00FFFFFF);
    }
}
