/*
 * Checks OadUpgrader's parsing of the 16-byte image info and the CRC from CrcCalculator, all
 * without a Bluetooth connection. The info arrays are built byte by byte, so each assertion can be
 * traced by hand to the bytes it reads. The CRC test writes a temporary image file and compares
 * the result with a CRC-16/XMODEM computed here.
 */
package com.zenvevia.fashow.bluetooth.firmware;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The image info's checksum, version and type, and the image CRC. */
public class FirmwareRulesTest {

    /**
     * Builds a 16-byte info block that sets only bytes 0, 1 and 4 to 7, so every field under test
     * can be read off its arguments.
     */
    private static byte[] info(int b0, int b1, int b4, int b5, int b6, int b7) {
        byte[] info = new byte[16];
        info[0] = (byte) b0;
        info[1] = (byte) b1;
        info[4] = (byte) b4;
        info[5] = (byte) b5;
        info[6] = (byte) b6;
        info[7] = (byte) b7;
        return info;
    }

    @Test
    public void imageInfoChecksumVersionAndType() {
        OadUpgrader upgrader = new OadUpgrader(null, null, null);
        byte[] info = info(0x01, 0x23, 0, 0x45, 0x0A, 0x50);
        byte checksum = (byte) 0xFF;
        for (int i = 0; i < info.length; i++) {
            // The expected checksum is 0xFF XORed with all 16 bytes, with two exceptions: byte 4
            // counts as 0x0F and byte 9 counts as 0xF0 instead of their stored values. Byte 4 is
            // where the result is then stored.
            checksum ^= i == 4 ? 0x0F : i == 9 ? (byte) 0xF0 : info[i];
        }
        info[4] = checksum;
        assertTrue(upgrader.verifyChecksum(info));
        info[12] ^= 1;
        assertFalse(upgrader.verifyChecksum(info));
        // Changing any byte the checksum covers, such as byte 12, makes it fail. A 9-byte array is
        // also rejected, since it is too short for the info block.
        assertFalse(upgrader.verifyChecksum(new byte[9]));

        assertEquals(1.23f, upgrader.parseBleVersion(info), 0.001f);
        assertEquals(12.34f, upgrader.parseVersion(info(0, 0, 0x12, 0x34, 0, 0)), 0.001f);
        // The chip number is bytes 6 and 7 read big-endian as a decimal number: 0x0A50 = 2640 and
        // 0x09EC = 2540. Eight zero bytes give 0.
        assertEquals(2640, upgrader.parseChipNumber(info));
        assertEquals(2540, upgrader.parseChipNumber(info(0, 0, 0, 0, 0x09, 0xEC)));
        assertEquals(0, upgrader.parseChipNumber(new byte[8]));
        assertEquals("A", ByteUtils.getImageType(new byte[]{0, 0, 0, 1}));
        assertEquals("B", ByteUtils.getImageType(new byte[]{0, 0, 1, 2}));
    }

    @Test
    public void crcCoversWholeKilobyteBlocksAfterTheFirstFourBytes() throws Exception {
        byte[] image = new byte[2500];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + 7);
        }
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        int crc = 0; // CRC-16/XMODEM over bytes 4..2047
        // The loop starts at byte 4 and stops at 2048, the end of the last whole 1024-byte block
        // of the 2500-byte image. The 452 bytes after that are left out of the CRC.
        for (int i = 4; i < 2048; i++) {
            crc ^= (image[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        assertEquals(crc, new CrcCalculator(file.getPath()).calculateCrc());
        image[2100] ^= 0x55; // past the last whole block: no change
        Files.write(file.toPath(), image);
        assertEquals(crc, new CrcCalculator(file.getPath()).calculateCrc());
        image[100] ^= 0x55;
        Files.write(file.toPath(), image);
        // A change inside the covered range, at byte 100, must change the CRC. So the two matching
        // results above are not just a constant.
        assertTrue(crc != new CrcCalculator(file.getPath()).calculateCrc());
    }
}
