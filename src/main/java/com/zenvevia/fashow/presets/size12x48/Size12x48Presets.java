/*
 * Builds the 12x48 preset list once, from three parallel arrays indexed together: pixel pattern,
 * preview drawable and name string. loadPresets appends one PacketBatch per pattern and skips the
 * work when the list already has as many entries as there are patterns, or when context is null.
 * Indices 3, 4 and 5 get mode special_type112 with interval 2. Every other index gets mode
 * special_type111 with interval 0. All entries use effect special_type2220 and speed 1.
 */
package com.zenvevia.fashow.presets.size12x48;

import android.content.Context;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.protocols.UnitCount;

import java.util.ArrayList;
import java.util.List;

public class Size12x48Presets {
    /**
     * A static list shared by every caller. getPresets returns this same object, not a copy.
     */
    private static List<PacketBatch> presets = new ArrayList<>();

    /**
     * All three arrays must keep the same length and order. loadPresets indexes previewIds and
     * nameIds with the pattern index, so a shorter array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int[][] pixelPatterns = {
            Size12x48Patterns.n520, Size12x48Patterns.city, Size12x48Patterns.billiards, Size12x48Patterns.car, Size12x48Patterns.comeOnBaby, Size12x48Patterns.gameOver,
             Size12x48Patterns.beans, Size12x48Patterns.ballet, Size12x48Patterns.block, Size12x48Patterns.ripple,Size12x48Patterns.brackets,Size12x48Patterns.fish
    };

    private static int[] previewIds = {
            R.drawable.e12x48_520, R.drawable.e12x48_city, R.drawable.e12x48_billiards, R.drawable.e12x48_car,
            R.drawable.e12x48_comeonbaby, R.drawable.e12x48_gameover, R.drawable.e12x48_beans, R.drawable.e12x48_ballet,
            R.drawable.e12x48_block, R.drawable.e12x48_ripple,R.drawable.e12x48_brackets,R.drawable.e12x48_fish
    };

    private static int[] nameIds = {
            R.string.n520, R.string.city, R.string.billiards, R.string.car,
            R.string.comeonbaby, R.string.gameover, R.string.beans, R.string.ballet,
            R.string.name1, R.string.name2,R.string.name3,R.string.name4
    };

    public static int getCount() {
        return presets.size();
    }

    public static void loadPresets(Context context) {
        int count = pixelPatterns.length;
        // Once all 12 entries exist, further calls add nothing, so calling this again after every
        // size change does not duplicate presets.
        if (getCount() >= count || context == null) return;
        for (int i = 0; i < count; i++) {
            PacketBatch model = new PacketBatch();
            model.setSelected(false);
            model.setName(context.getResources().getString(nameIds[i]));
            model.splitIntoPackets(pixelPatterns[i], previewIds[i]);
            // These indices are the car, comeOnBaby and gameOver patterns. They switch to mode
            // special_type112 with a 2 interval.
            if(i==3||i==4||i==5){
                model.setEffect(UnitCount.special_type2220);
                model.setMode(UnitCount.special_type112);
                model.setInterval(2);
                model.setSpeed(1);
            }else if(i==-1){
                model.setEffect(UnitCount.special_type2232);
                model.setMode(UnitCount.special_type111);
                model.setInterval(3);
                model.setSpeed(3);
            }else{
                model.setEffect(UnitCount.special_type2220);
                model.setMode(UnitCount.special_type111);
                model.setInterval(0);
                model.setSpeed(1);
            }

            // Entries are appended in array order, so a list position matches the array index used
            // above.
            presets.add(model);
        }
    }

    /**
     * Returns the live list, so any change a caller makes is seen by every other user of these
     * presets.
     */
    public static List<PacketBatch> getPresets() {
        return presets;
    }
}
