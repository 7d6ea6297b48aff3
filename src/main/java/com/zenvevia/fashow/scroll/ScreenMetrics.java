/*
 * Caches the display's density, scaled density and pixel size in static fields on the first init
 * call; getHeightPixels throws IllegalStateException until then.
 */
package com.zenvevia.fashow.scroll;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenMetrics {
    private static float density;
    private static int widthPixels;
    private static int heightPixels;
    private static float scaledDensity;
    private static boolean initialized;


    public static int getHeightPixels() {
        checkInitialized();
        return heightPixels;
    }


    public static void init(Context context) {
        // Later calls keep the first values, even when passed another Context.
        if (initialized) {
            return;
        }
        final DisplayMetrics ms = context.getResources().getDisplayMetrics();
        density = ms.density;
        scaledDensity = ms.scaledDensity;
        widthPixels = ms.widthPixels;
        heightPixels = ms.heightPixels;
        initialized = true;
    }


    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("ViewUtil还未初始化");
        }
    }


}
