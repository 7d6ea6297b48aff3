/*
 * Holds one shared list that loadItems fills on its first call with a placeholder made by
 * LedSizeManager from R.drawable.sticker32x32. Later calls, and calls with a null context, add
 * nothing, and getItems returns that same list.
 */
package com.zenvevia.fashow.stickers.weather;

import android.content.Context;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.presets.LedSizeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The 32x32 presets, loaded once as Size12x48Presets loads its own. Placeholder art: one preset
 * holding one solid block.
 */
public class WeatherStickerList {
    private static List<PacketBatch> items = new ArrayList<>();

    public static void loadItems(Context context) {
        if (!items.isEmpty() || context == null) return;
        items.add(LedSizeManager.placeholderPreset(context, R.drawable.sticker32x32));
    }

    public static List<PacketBatch> getItems() {
        return items;
    }
}
