package com.zenvevia.fashow.font;

import android.content.Context;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.protocols.UnitCount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 16x32 presets, built as Size12x48Presets builds its own. Placeholder art: one preset whose
 * frame holds one solid block over the middle half of the panel.
 */
public class SmallStickerList {
    private static List<PacketBatch> items = new ArrayList<>();

    public static void loadItems(Context context) {
        if (!items.isEmpty() || context == null) return;
        int[] frame = new int[LedSizeConfig.getBufferSize()];
        Arrays.fill(frame, frame.length / 4, frame.length * 3 / 4, 0xFF);
        PacketBatch model = new PacketBatch();
        model.setDone(false);
        model.setName(context.getResources().getString(R.string.name1));
        model.splitIntoPackets(frame, R.drawable.sticker16x32);
        model.setTotalCount(UnitCount.special_type2220);
        model.setPacketSize(UnitCount.special_type111);
        model.setSentCount(0);
        model.setRetries(1);
        items.add(model);
    }

    public static List<PacketBatch> getItems() {
        return items;
    }
}
