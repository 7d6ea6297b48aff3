/*
 * Loads the native library when the class initializes and exposes its single glyph-rendering entry
 * point.
 */
package com.zenvevia.fontccmodle.natives;

import android.content.res.AssetManager;

public class FontNative {
    static {
        System.loadLibrary("fontc_modle");
    }
    public static native byte[] getFontModle(AssetManager am, int[] code, int len, int[] config, int[] glyphWidths, int offset);
}
