package com.zenvevia.fashow.stubs;

import android.content.res.AssetManager;

import com.zenvevia.fontccmodle.natives.FontNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.charset.Charset;

/**
 * STAND-IN for fontc_modle, the native glyph library behind FontNative, which can't be had here;
 * not part of the app. A Robolectric shadow (registered in robolectric.properties): no library is
 * loaded, and getFontModle renders the characters with a font the machine has.
 *
 * Input: three ints per character (code page 0 = UTF-16 value, 1 = GBK, 2 = Big5, 3 = Shift-JIS;
 * high byte; low byte) and FontRenderer's block (config[1] dot lines, config[2] glyph size,
 * config[11] ascii type). Output, as the panel takes it: bands of 8 dot columns, config[1] bytes a
 * band (one a dot line), the leftmost column in the low bit, a lit dot 0. A character is as wide
 * as AppUtils.getDisplayWidth counts it, half the glyph size a unit, and its glyph is fitted into
 * that cell; glyphWidths gets the widths.
 */
@Implements(FontNative.class)
public class ShadowFontNative {
    private static final String[] PAGES = {"UTF-16BE", "GBK", "Big5", "Shift_JIS"};

    /**
     * Robolectric runs this empty body in place of FontNative's static initializer, so nothing
     * that initializer does, such as loading the native library, happens in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] getFontModle(AssetManager am, int[] code, int len, int[] config, int[] glyphWidths, int offset) {
        int lines = config[1];
        int size = config[2];
        String[] chars = new String[len];
        int[] widths = new int[len];
        int columns = 0;
        for (int i = 0; i < len; i++) {
            int page = code[i * 3], high = code[i * 3 + 1], low = code[i * 3 + 2];
            byte[] bytes = page != 0 && low == 0xff ? new byte[]{(byte) high} : new byte[]{(byte) high, (byte) low};
            chars[i] = new String(bytes, Charset.forName(PAGES[page < PAGES.length ? page : 0]));
            char c = chars[i].isEmpty() ? ' ' : chars[i].charAt(0);
            int units = (c < 32 || c > 126) ? (c > 255 ? 2 : 1) : (config[11] == 2 || config[11] == 3 ? 2 : 1);
            widths[i] = units * size / 2;
            if (glyphWidths != null && i < glyphWidths.length) {
                glyphWidths[i] = widths[i];
            }
            columns += widths[i];
        }
        int bands = (columns + 7) / 8;
        BufferedImage image = new BufferedImage(Math.max(1, bands * 8), lines, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(java.awt.Color.WHITE);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        g.setFont(font);
        int baseline = (lines + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
        int x = 0;
        for (int i = 0; i < len; i++) {
            // a glyph wider than its cell is narrowed to fit it
            int glyph = g.getFontMetrics(font).stringWidth(chars[i]);
            g.setFont(glyph > widths[i] ? font.deriveFont(AffineTransform.getScaleInstance((double) widths[i] / glyph, 1)) : font);
            glyph = Math.min(glyph, widths[i]);
            g.setClip(x, 0, widths[i], lines);
            g.drawString(chars[i], x + (widths[i] - glyph) / 2, baseline);
            x += widths[i];
        }
        g.dispose();
        byte[] out = new byte[bands * lines];
        for (int band = 0; band < bands; band++) {
            for (int y = 0; y < lines; y++) {
                int bits = 0xFF;
                for (int k = 0; k < 8; k++) {
                    if ((image.getRaster().getSample(band * 8 + k, y, 0)) > 127) {
                        bits &= ~(1 << k);
                    }
                }
                out[band * lines + y] = (byte) bits;
            }
        }
        return out;
    }
}
