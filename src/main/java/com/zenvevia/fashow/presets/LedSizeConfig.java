/*
 * Keeps the current LED panel size as a static string chosen from a device code, and derives from
 * it the character cell width and height, the bytes per column and the frame buffer size. Any size
 * other than the three named alternatives falls back to the 16x64 values. Every accepted code also
 * reloads the presets through LedSizeManager.
 */
package com.zenvevia.fashow.presets;

import android.content.Context;
import android.util.Log;

public class LedSizeConfig {

    public static String SIZE_16X64 = "16x64";
    public static String SIZE_16X32 = "16x32";
    public static String SIZE_32X32 = "32x32";
    public static String SIZE_12X48 = "12x48";
    /**
     * Stays 16x64 until setSizeFromCode matches another size.
     */
    private static String currentSize = SIZE_16X64;

    public static String getCurrentSize() {
        return currentSize;
    }

    // characters 2..5 of the device code encode the panel size, e.g. "1664"
    public static void setSizeFromCode(Context context, String code) {
        if (code == null) return;
        // The code needs more than 7 characters and a dash. For example, "AB1632-XY" gives "1632"
        // and selects 16x32. An unknown four-digit value keeps the previous size, but the presets
        // are still reloaded.
        if (code.length() > 7 && code.contains("-")) {
            String temp = code.substring(2, 6);
            Log.d("BlutoothLE", temp);
            if (temp.equals("1664")) {
                currentSize = SIZE_16X64;
            } else if (temp.equals("1632")) {
                currentSize = SIZE_16X32;
            } else if (temp.equals("3232")) {
                currentSize = SIZE_32X32;
            } else if (temp.equals("1248")) {
                currentSize = SIZE_12X48;
            }
            LedSizeManager.loadPresets(context);
        }
    }

    public static int getCharWidth() {
        if (currentSize.equals(SIZE_16X32))
            return 16;
        if (currentSize.equals(SIZE_32X32))
            return 16;
        if (currentSize.equals(SIZE_12X48))
            return 12;
        return 16;
    }

    public static int getCharHeight() {
        if (currentSize.equals(SIZE_16X32))
            return 32;
        if (currentSize.equals(SIZE_32X32))
            return 64;
        if (currentSize.equals(SIZE_12X48))
            return 48;
        return 64;
    }

    /**
     * Eight pixels fit in one byte. A height of 48 gives 6 and 64 gives 8, while a height such as
     * 12 would round up to 2.
     */
    public static int getBytesPerColumn() {
        int charHeight = getCharHeight();
        if (charHeight % 8 == 0)
            return charHeight / 8;
        return (int) Math.ceil(charHeight / 8.0f);
    }

    /**
     * One frame holds a column of bytes per unit of width. For 16x64 that is 8 × 16 = 128, and for
     * 12x48 it is 6 × 12 = 72.
     */
    public static int getBufferSize() {
        return getBytesPerColumn() * getCharWidth();
    }
}
