/*
 * Computes a 16-bit CRC over a firmware file. The file is sized once at construction, and
 * calculateCrc() reopens it for every 1024-byte block it reads.
 */
package com.zenvevia.fashow.bluetooth.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CrcCalculator {
    private String filePath;
    private int fileSize;

    public CrcCalculator(String filePath) {
        this.filePath = filePath;
        // fileSize is fixed here, so later changes to the file's length are not seen by
        // calculateCrc().
        fileSize = fileLength();
    }
    
    // One byte of CRC-16 with polynomial 0x1021
    private int crc16Update(int crc, byte a) {
        int i, flag;
        for (i = 0; i < 8; i++) {
            // Bits of a enter the register at bit 0, most significant first. The bit shifted out
            // of bit 15, saved in flag, decides whether the polynomial is XORed in, and the 0xffff
            // mask keeps crc at 16 bits.
            flag = ((crc & 0x8000) != 0 ? 1 : 0);
            crc = crc << 1 & 0xffff;
            if ((a & 0x80) != 0) {
                crc = (crc | 1);
            }
            if (flag == 1) {
                crc = crc ^ 0x1021;
            }
            a = (byte) (a << 1);
        }
        return crc;
    }

    private byte[] readFileChunk(String fileIn, long skip, int len) {
        byte[] buffer = null;
        try {
            File file = new File(fileIn);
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

    /**
     * Size comes from available() on a fresh stream and is 0 if the file can't be opened;
     * calculateCrc() then processes no blocks and returns 0.
     */
    private int fileLength() {
        int length = 0;
        try {
            File file = new File(filePath);
            InputStream is = new FileInputStream(file);
            length = is.available();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return length;
    }

    // CRC over the whole 1024-byte blocks of the file, skipping its first four bytes
    public int calculateCrc() {
        int crc16 = 0;
        byte[] pByte;

        // A partial last block is ignored: a 2500-byte file gives 2 blocks, so 2048 bytes are used
        // and the last 452 are not.
        for (int i = 0; i < (fileSize / 1024); i++) {
            pByte = readFileChunk(filePath, i * 1024, 1024);
            for (int j = 0; j < 1024; j++) {
                // The first four bytes of the file are left out, so the register stays 0 until
                // byte 4.
                if ((i == 0) && (j <= 3)) {
                    crc16 = 0;
                    continue;
                }
                crc16 = crc16Update(crc16, pByte[j]);
            }
        }
        
        // Two zero bytes push the last 16 data bits through the register, which this bitwise form
        // needs to yield the final CRC.
        crc16 = crc16Update(crc16, (byte) 0x00);
        crc16 = crc16Update(crc16, (byte) 0x00);
        
        return crc16;
    }
}
