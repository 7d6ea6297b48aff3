/*
 * Static byte helpers for the firmware upload: splitting and joining 16-bit values, splitting an
 * int big-endian, reading the image-type bit from a header, and reading a slice of a file.
 */
package com.zenvevia.fashow.bluetooth.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {

    public static byte lowByte(short value) {
        return (byte)(value & 0xFF);
    }

    public static byte highByte(short value) {
        return (byte)(value >> 8);
    }

    // Joins the two bytes as hex digits, the first one being the high byte
    public static int hexPairToInt(byte byteh, byte bytel) {
        // Each byte is masked to 0..255 and padded to two hex digits, so the result is the
        // unsigned big-endian 16-bit value, 0 to 65535; for example 0x09 and 0xEC give "09ec",
        // which parses to 2540.
        String hexStringH, hexStringL;

        if (byteh != 0) {
            hexStringH = Integer.toHexString(byteh & 0xff);
            if (hexStringH.length() == 1) {
                hexStringH = "0" + hexStringH;
            }
        } else {
            hexStringH = "00";
        }

        if (bytel != 0) {
            hexStringL = Integer.toHexString(bytel & 0xff);
            if (hexStringL.length() == 1) {
                hexStringL = "0" + hexStringL;
            }
        } else {
            hexStringL = "00";
        }
        return Integer.parseInt(hexStringH + hexStringL, 16);
    }
    
    
    public static short bytesToShort(byte high, byte low) {
        // Only the low byte is masked; the high byte is sign-extended, but the cast to short drops
        // those upper bits, so 0x12 and 0x80 give 0x1280.
        return (short) ((high << 8) + (low & 0xff));
    }
    
    public static String getImageType(byte[] header) {
        String type;
        // Type A when bit 0 of byte 3 is set, type B otherwise; the array needs at least four
        // bytes.
        if ((ByteUtils.bytesToShort(header[2], header[3]) & 0x1) == 1) {
            type = "A";
        } else {
            type = "B";
        }
        return type;
    }
    
    public static byte[] intToBytes(int n) {  
        byte[] b = new byte[4];  
        for (int i = 0; i < 4; i++) {
            // Big-endian order: 0x01020304 gives {1, 2, 3, 4}.
            b[i] = (byte) (n >>> (24 - i * 8));
        }  
        return b;  
    }
    
    public static byte[] readFileChunk(String filePath, long skip, int len) {
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            // Returns null when the file can't be opened, because the exception comes before the
            // buffer is allocated; otherwise a len-byte array whose bytes past what was read stay
            // zero.
            InputStream is = new FileInputStream(file);
            is.skip(skip);
            buffer = new byte[len];
            is.read(buffer, 0, len);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }
}
