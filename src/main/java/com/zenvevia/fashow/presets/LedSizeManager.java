/*
 * Routes per-size work using LedSizeConfig's current size. 16x32 maps to SmallStickerList, 32x32
 * to WeatherStickerList, 12x48 to Size12x48Presets, and any other size to LargeStickerList. The
 * same mapping chooses the preview drawable, the source loaded by loadPresets and the list
 * returned by getPresets. getPresets only returns what its source already holds, so the 12x48
 * list, for example, stays empty until loadPresets has run. placeholderPreset builds a generic
 * one-frame preset sized to the current buffer.
 */
package com.zenvevia.fashow.presets;

import android.content.Context;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.presets.size12x48.Size12x48Presets;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.font.SmallStickerList;
import com.zenvevia.fashow.stickers.large.LargeStickerList;
import com.zenvevia.fashow.stickers.weather.WeatherStickerList;

import java.util.List;

public class LedSizeManager {

    /**
     * Any unmatched size falls back to the 16x64 drawable, in line with LedSizeConfig's defaults.
     */
    public static int getSizeDrawable() {
        if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X32)) {
            return R.drawable.animaldot16x32;
        } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
            return R.drawable.animaldot32x32;
        } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
            return R.drawable.animaldot12x48;
        } else
            return R.drawable.animaldot16x64;
    }


    public static void loadPresets(Context context) {
        if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X32)) {
            SmallStickerList.loadItems(context);
        } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
            WeatherStickerList.loadItems(context);
        } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
            Size12x48Presets.loadPresets(context);
        } else {
            LargeStickerList.loadItems(context);
        }

    }

    /**
     * A placeholder preset for the sticker lists: one frame of getBufferSize() bytes holding one
     * solid block over the middle half of the panel, shown by the given preview.
     */
    public static PacketBatch placeholderPreset(Context context, int previewId) {
        // For 16x64 the buffer is 128 values, and indices 32 to 95 are set to 0xFF while the rest
        // stay 0.
        int[] frame = new int[LedSizeConfig.getBufferSize()];
        java.util.Arrays.fill(frame, frame.length / 4, frame.length * 3 / 4, 0xFF);
        PacketBatch model = new PacketBatch();
        model.setSelected(false);
        model.setName(context.getResources().getString(R.string.name1));
        model.splitIntoPackets(frame, previewId);
        // The settings match the default branch used for most 12x48 presets: effect 2220, mode
        // 111, interval 0, speed 1.
        model.setEffect(UnitCount.special_type2220);
        model.setMode(UnitCount.special_type111);
        model.setInterval(0);
        model.setSpeed(1);
        return model;
    }

    /**
     * Called after loadPresets for the same size. Otherwise the returned list may not be filled
     * yet.
     */
    public static List<PacketBatch> getPresets() {
        if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X32)) {
            return SmallStickerList.getItems();
        } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
            return WeatherStickerList.getItems();
        } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
            return Size12x48Presets.getPresets();
        } else {
            return LargeStickerList.getItems();
        }
    }

}
