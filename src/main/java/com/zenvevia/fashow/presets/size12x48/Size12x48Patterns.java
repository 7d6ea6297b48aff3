/*
 * Builds every 12x48 pattern once, when the class loads, through block(column). Each call returns
 * a fresh 72-byte frame with the six bytes of one column set to 0xFF.
 */
package com.zenvevia.fashow.presets.size12x48;

/**
 * The 12x48 presets' frames. Placeholder art: each is one frame of getBufferSize() = 72 bytes
 * (12 columns of 6 bytes) holding one solid column, each pattern at its own.
 */
public class Size12x48Patterns {
    public static int[] n520 = block(0);
    public static int[] city = block(1);
    public static int[] billiards = block(2);
    public static int[] car = block(3);
    public static int[] comeOnBaby = block(4);
    public static int[] gameOver = block(5);
    public static int[] beans = block(6);
    public static int[] ballet = block(7);
    public static int[] block = block(8);
    public static int[] ripple = block(9);
    public static int[] brackets = block(10);
    public static int[] fish = block(11);

    /**
     * Fills indices column*6 through column*6+5. block(3) sets 18 to 23, and block(11) sets the
     * last six, 66 to 71. A column above 11 would run past the end of the array.
     */
    private static int[] block(int column) {
        int[] frame = new int[72];
        for (int i = column * 6; i < (column + 1) * 6; i++) {
            frame[i] = 0xFF;
        }
        return frame;
    }
}
