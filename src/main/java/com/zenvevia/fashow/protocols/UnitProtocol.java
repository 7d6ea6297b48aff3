/*
 * Builds one command frame from a 12-byte header, fixed settings, a zero-filled block sized to a
 * text, and the caller's row data, then splits it into packets for sending. The instance keeps two
 * pieces of state, the special flag byte and the two move bytes, which setSpecial and setMove
 * fill. These reach the device only through the next getDataProtocol call, so they must be set
 * before it. LogOut prints a byte matrix as hex for debugging.
 */
package com.zenvevia.fashow.protocols;

import android.util.Log;

import com.zenvevia.fashow.ui.AppUtils;

import java.lang.reflect.Array;

public class UnitProtocol {
    /**
     * Bit flags written to frame byte 62: bit 0 is x, bit 1 is y, bit 2 is reverse.
     */
    private byte special = 0;
    
    /**
     * Index 0 holds the mode byte and index 1 the effect byte, written to frame bytes 69 and 70.
     * Both stay 0 until setMove runs.
     */
    private byte[] move = new byte[2];

    /**
     * The byte counter runs across all rows, so a newline starts every eighth byte even across row
     * boundaries. Hex is printed without padding, so 0x05 appears as "5".
     */
    private void LogOut(byte[][] bt) {
        String ss = "";
        int i = 0;
        for (int j = 0; j < bt.length; j++) {
            for (int k = 0; k < bt[j].length; k++) {
                if (i % 8 == 0) {
                    ss += "\n";
                }
                ss += " " + Integer.toHexString(bt[j][k] & 0xFF);
                i++;
            }
        }
        Log.d("ASDASDASD", ss);
    }
    

    /**
     * Returns null when data is null or empty or its first row is empty. Later rows may be empty
     * and simply add no bytes.
     */
    public byte[][] getDataProtocol(String shContent, byte[][] data, int serial, int speed, int interval, int count, int position,int asciiType) {
        if (data != null && data.length > 0 && data[0].length > 0) {
            int datasize = 0;
            for (int a = 0; a < data.length; a++) {
                datasize += data[a].length;
            }

            // Only the character count of shContent is used, never its characters. A null text
            // still reserves one zero byte.
            int length = 1;
            if (shContent != null)
            length = shContent.length();

            // 79 fixed bytes plus the content block plus the data. For example, 100 data bytes
            // with a null text give 100 + 79 + 1 = 180.
            byte[] bOutstr = new byte[datasize + 79+length];
            byte[] bday = {0x4c, 0x4b, 0x42, 00,00,00,00,00, 00, 00, 00, 0x55};
            // Bytes 4 and 5 hold the whole frame length, header included, big-endian; a length
            // over 65535 keeps only its low 16 bits.
            bday[4] = (byte) ((bOutstr.length >> 8) & 0xff);
            bday[5] = (byte) ((bOutstr.length) & 0xff);

            System.arraycopy(bday, 0, bOutstr, 0, bday.length);

            bOutstr[12] = (byte) 0xff;
            bOutstr[13] = (byte) 0xc1;
            bOutstr[14] = 0x01;
            bOutstr[15] = 0x00;

            // Serial is stored big-endian in bytes 16 to 19.
            bOutstr[16] = (byte) ((serial >> 24) & 0xff);
            bOutstr[17] = (byte) ((serial >> 16) & 0xff);
            bOutstr[18] = (byte) ((serial >> 8) & 0xff);
            bOutstr[19] = (byte) (serial & 0xff);

            for (int a = 20; a <= 45; a++) {
                bOutstr[a] = (byte) 00;
            }

            bOutstr[46] = (byte) 0xff;
            bOutstr[47] = (byte) 0xff;
            bOutstr[48] = 0x01;

            // Only the low 16 bits of AppUtils.buildBitmask's result are kept, high byte first;
            // the same holds for the position mask below.
            int mask = AppUtils.buildBitmask(count, true);
            bOutstr[49] = (byte) ((mask >> 8) & 0xff);
            bOutstr[50] = (byte) (mask & 0xff);

            mask = AppUtils.buildBitmask(position, false);
            bOutstr[51] = (byte) ((mask >> 8) & 0xff);
            bOutstr[52] = (byte) (mask & 0xff);

            bOutstr[53] = 0x00;
            bOutstr[54] = 0x01;
            bOutstr[55] = (byte) 0x00;
            bOutstr[56] = 0x01;

            //-------字节流长度-------
            int datalength = datasize + 20;
            // With a text present, this adds AppUtils.getDisplayWidth rather than the character
            // count, so it can differ from the length written to bytes 75 and 76.
            if (shContent != null)
            datalength = datasize + AppUtils.getDisplayWidth(shContent,asciiType) + 20;
            bOutstr[57] = (byte) ((datalength >> 8) & 0xFF);
            bOutstr[58] = (byte) (datalength & 0xFF);

            bOutstr[59] = (byte) (0x00);
            bOutstr[60] = (byte) (0x00);
            bOutstr[61] = (byte) (0x00);
            bOutstr[62] = special;

            bOutstr[63] = 0;
            bOutstr[64] = 36;

            bOutstr[65] = 0;
            bOutstr[66] = 12;
            bOutstr[67] = 0x01;
            bOutstr[68] = 0x01;
            bOutstr[69] = move[0];
            bOutstr[70] = move[1];
            bOutstr[71] = (byte) ((interval >> 8) & 0xff);
            bOutstr[72] = (byte) (interval & 0xff);

            bOutstr[73] = (byte) ((speed >> 8) & 0xff);
            bOutstr[74] = (byte) (speed & 0xff);

            bOutstr[75] = (byte) ((length >> 8) & 0xFF);
            bOutstr[76] = (byte) (length & 0xFF);

            // zero-filled block of the content length
            byte[] contentBlock = new byte[length];
            // A new byte array is already zero, so the block stays all zeros whatever shContent
            // holds.
            for (int a = 0; a < contentBlock.length; a++) {
                contentBlock[a] = 0x00;
            }
            System.arraycopy(contentBlock, 0, bOutstr, 77, contentBlock.length);

            // The two bytes after the block give the data size; the data starts right after them.
            bOutstr[77 + contentBlock.length] = (byte) ((datasize >> 8) & 0xFF);
            bOutstr[78 + contentBlock.length] = (byte) (datasize & 0xFF);

            // append the frame data after the block
            int countadd = 79 + contentBlock.length;
            // Rows are copied in order, one after another; countadd ends exactly at
            // bOutstr.length.
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    bOutstr[countadd] = data[i][j];
                    countadd++;
                }
            }

            byte[][] packets;

            //-----------------分包列表---------------
            if ((bOutstr.length - bday.length) % 20 != 0) {
                //-----------总数据包个数--------------
                int bytecount = (int) Math.floor((bOutstr.length - bday.length) / 20f) + 2;
                //--------最后一个包的长度---------
                int sy = (bOutstr.length - bday.length) % 20;
                // Packet 0 is the 12-byte header. The rest of the frame, from byte 12 on, is cut
                // into 20-byte packets, with a shorter one at the end. For the 180-byte frame, the
                // body is 168 bytes and 168 % 20 = 8, so there are floor(8.4) + 2 = 10 packets: 8
                // full ones and a last one of 8 bytes.
                packets = new byte[bytecount][20];
                //-------第一个包数据-------
                packets[0] = bday;
                //-----------数据内容包数据------------
                for (int i = 1; i < packets.length - 1; i++) {
                    for (int j = 0; j < 20; j++) {
                        // Subtracting 8 (20 minus the header length) makes packet 1 start at frame
                        // byte 12. For example, i = 1 and j = 0 reads bOutstr[12].
                        packets[i][j] = bOutstr[i * 20 + j - (20 - bday.length)];
                    }
                }

                //----------最后一个数据包内容-------------
                byte[] byteN = new byte[sy];
                for (int l = 0; l < sy; l++) {
                    // In the 180-byte example the last packet, index 9, reads bytes 172 to 179.
                    byteN[l] = bOutstr[(packets.length - 1) * 20 + l - (20 - bday.length)];
                }
                packets[packets.length - 1] = byteN;

            } else {
                //-----------总数据包个数--------------
                int bytecount = ((bOutstr.length - bday.length) / 20) + 1;
                // When the body is an exact multiple of 20 there is no short tail. For example, a
                // 160-byte body gives 8 full packets plus the header, 9 in all.
                packets = new byte[bytecount][20];

                //-------第一个包数据-------
                packets[0] = bday;

                //-----------数据内容包数据------------
                for (int i = 1; i < packets.length; i++) {
                    for (int j = 0; j < 20; j++) {
                        packets[i][j] = bOutstr[i * 20 + j - (20 - bday.length)];
                    }
                }
            }

            return packets;
        } else {
            return null;
        }
    }
    
    /**
     * The device values are not in code order (114 gives 6, 115 gives 4, and 2231 gives 2 before
     * 2222 gives 4). An unrecognized mode gives 2, the same as 112, and an unrecognized effect gives
     * 0, the same as 2220.
     */
    public void setMove(int mode, int effect) {
        if (mode == UnitCount.special_type111) {
            this.move[0] = 1;
        } else if (mode == UnitCount.special_type112) {
            this.move[0] = 2;
        } else if (mode == UnitCount.special_type113) {
            this.move[0] = 3;
        } else if (mode == UnitCount.special_type114) {
            this.move[0] = 6;
        } else if (mode == UnitCount.special_type115) {
            this.move[0] = 4;
        } else if (mode == UnitCount.special_type116) {
            this.move[0] = 5;
        } else {
            this.move[0] = 2;
        }


        if (effect == UnitCount.special_type2220) {
            this.move[1] = 0;
        } else if (effect == UnitCount.special_type2221) {
            this.move[1] = 1;
        } else if (effect == UnitCount.special_type2231) {
            this.move[1] = 2;
        } else if (effect == UnitCount.special_type2232) {
            this.move[1] = 3;
        } else if (effect == UnitCount.special_type2222) {
            this.move[1] = 4;
        } else if (effect == UnitCount.special_type2223) {
            this.move[1] = 5;
        } else if (effect == UnitCount.special_type2224) {
            this.move[1] = 6;
        }else
        {
            this.move[1] = 0;
        }
    }

    /**
     * Flags are only ever set here, never cleared: a false argument leaves an earlier bit in
     * place. For example, setSpecial(true, false, true) gives 5, and a later setSpecial(false,
     * true, false) makes it 7.
     */
    public void setSpecial(boolean x, boolean y, boolean reverse) {
        if (x) {
            this.special |= 1;
        }
        if (y) {
            this.special |= 1 << 1;
        }
        if (reverse) {
            this.special |= 1 << 2;
        }
    }
}
