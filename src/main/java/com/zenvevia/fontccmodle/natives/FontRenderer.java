/*
 * Turns a string into rows of bitmap bytes by way of the native font library. configure fills a
 * twelve-int parameter block; renderText converts each character to a three-int code (a code-page
 * tag and two bytes), hands the codes and parameters to FontNative, and splits the returned flat
 * array into rows of config[1] bytes. configure must run before renderText, because the row width
 * comes from config[1]. setMode only reaches native code when configure copies mode into
 * config[11]. After each render, offset, glyphWidths and mode are reset, while config keeps its
 * values.
 */
package com.zenvevia.fontccmodle.natives;

import android.content.Context;

import java.lang.reflect.Array;

public class FontRenderer {
    /**
     * Read by the native call and by the row split in renderText, so it has to be filled by
     * configure before any render.
     */
    private int[] config = new int[12];
    private int mode = 0;
    /**
     * Allocated with one slot per character when a render starts, passed to native code, and
     * dropped after the render.
     */
    private int[] glyphWidths = null;
    private int offset = 0;

    private Context context;

    public FontRenderer(Context context) {
        this.context = context;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    /* Fills the parameter block handed to the native renderer. */
    public void configure(int vgap, int indent, int hgap, int width, int height) {
        // vgap is clamped before config[9] is chosen, so vgap 8 with width 4 becomes 4 and sets
        // config[9] to 1.
        if (vgap > width) vgap = width;

        config[0] = 640;
        config[1] = width;      /* row width of the rendered output */
        config[2] = vgap;
        config[3] = 0;
        config[4] = hgap;
        config[5] = indent;
        config[6] = height;
        config[7] = (width == 12 && height == 36) ? 3 : 5;
        config[8] = 1;
        if (vgap <= 5)
            config[9] = 1;
        else
            config[9] = 0;
        config[10] = 0;
        config[11] = mode;
    }

    /**
     * Returns the bytes of one character in the named charset, or null when the encoding throws;
     * for example, a CJK character in GBK gives two bytes.
     */
    public byte[] encodeChar(String code, char chr) {
        byte[] bytesCode = null;
        String sChar = chr + "";

        try {
            bytesCode = sChar.getBytes(code);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bytesCode;
    }

    public byte[][] renderText(String str, int type) {

        byte[][] rows = null;
        // Three ints per character: a code-page tag followed by two byte values.
        int[] code = new int[str.length() * 3];
        char chr;

        for (int i = 0; i < str.length(); i++) {
            chr = str.charAt(i);
            // Characters in these ranges are passed as their UTF-16 value
            if ((chr >= 0x000 && chr <= 0x2af) ||// - Basic Latin + Latin-1 Supplement + Latin Extended-A + Latin Extended-B + IPA Extensions + Spacing Modifier Letters
                    (chr >= 0x1e00 && chr <= 0x1eff) ||			//- Latin Extended Additional
                    (chr >= 0x20a0 && chr <= 0x20be) ||			//- Currency Symbols
                    (chr >= 0xac00 && chr <= 0xdbff) ||			//- Hangul Syllables through high surrogates
                    (chr >= 0x0400 && chr <= 0x04ff) ||			//- Cyrillic
                    (chr >= 0x0e00 && chr <= 0x0e7f) ||			//- Thai
                    (chr >= 0x0590 && chr <= 0x05ff)) {		//- Hebrew
                // Tag 0 plus the high and low bytes of the UTF-16 value, so 'A' (0x41) becomes 0,
                // 0x00, 0x41 and Cyrillic 0x0416 becomes 0, 0x04, 0x16.
                code[i * 3 + 0] = 0;
                code[i * 3 + 1] = 0x000000ff & (chr >> 8);
                code[i * 3 + 2] = 0x000000ff & chr;
                continue;
            }
            // Other characters are encoded in the code page selected by type
            code[i * 3 + 0] = type;
            switch (type) {
                case 1:
                    byte[] bytesGBCode = encodeChar("GBK", chr);
                    // Single-byte results fill the second slot with 0xff; Java encodes an
                    // unmappable character as one '?' byte, giving 0x3F, 0xFF.
                    if (bytesGBCode.length >= 1)
                        code[i * 3 + 1] = bytesGBCode[0] & 0x00ff;
                    else
                        code[i * 3 + 1] = 0xff;
                    if (bytesGBCode.length >= 2)
                        code[i * 3 + 2] = bytesGBCode[1] & 0x00ff;
                    else
                        code[i * 3 + 2] = 0xff;
                    break;
                case 2:
                    byte[] bytesBig5Code = encodeChar("Big5", chr);
                    if (bytesBig5Code.length >= 1)
                        code[i * 3 + 1] = bytesBig5Code[0] & 0x00ff;
                    else
                        code[i * 3 + 1] = 0xff;
                    if (bytesBig5Code.length >= 2)
                        code[i * 3 + 2] = bytesBig5Code[1] & 0x00ff;
                    else
                        code[i * 3 + 2] = 0xff;
                    break;
                case 3:
                    byte[] bytesJIScode = encodeChar("Shift-JIS", chr);
                    if (bytesJIScode.length >= 1)
                        code[i * 3 + 1] = bytesJIScode[0] & 0x00ff;
                    else
                        code[i * 3 + 1] = 0xff;
                    if (bytesJIScode.length >= 2)
                        code[i * 3 + 2] = bytesJIScode[1] & 0x00ff;
                    else
                        code[i * 3 + 2] = 0xff;
                    break;
                default:
                    break;
            }
        }

        if (str == null || str.equals("")) return null;

        int len = str.length();

        // An array left in the field is reused; otherwise each character gets one slot.
        if (glyphWidths == null)
            glyphWidths = new int[len];
        int[] dims = new int[2];

        byte[] bRel = FontNative.getFontModle(this.context.getAssets(), code, len, config, glyphWidths, offset);

        // Rows are the byte count divided by the row width, so 96 bytes at width 12 give 8 rows of
        // 12, and integer division drops any trailing bytes that do not fill a whole row.
        dims[0] = bRel.length / config[1];
        dims[1] = config[1];
        // Array.newInstance with the two dimensions creates a rectangular byte[dims[0]][dims[1]].
        rows = (byte[][]) Array.newInstance(byte.class, dims);
        for (int r = 0; r < dims[0]; r++)
            for (int j = 0; j < config[1]; j++)
                rows[r][j] = bRel[r * config[1] + j];

        // This state covers one render only, so the next call starts again from offset 0, a new
        // width array and mode 0.
        offset = 0;
        glyphWidths = null;
        this.mode = 0;

        return rows;
    }

}
