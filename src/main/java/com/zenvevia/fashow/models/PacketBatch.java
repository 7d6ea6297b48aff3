/*
 * Holds one upload: its name, mode, effect, speed, interval, setting bytes, frame ids and the
 * packets that carry its data. splitIntoPackets fills packets from an int array, and getPayloads
 * turns those packets into the byte arrays to send. Both methods read the sizes from LedSizeConfig
 * at call time, so that configuration has to be set before either is called.
 */
package com.zenvevia.fashow.models;

import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One upload split into packets. packetId stays -1 and settingBytes stays six zero bytes until
 * they are set.
 */
public class PacketBatch {
    private int packetId = -1;
    private String name = "";
    private int mode;
    /**
     * Stays null until setPackets or splitIntoPackets runs. While it is null, getPayloads returns
     * null.
     */
    private List<Packet> packets = null;
    private boolean selected = false;
    private int interval = 0;
    private int effect;
    private byte[] settingBytes = new byte[6];
    private String frameIds = "";

    private int speed = 1;

    public String getFrameIds() {
        return frameIds;
    }

    public void setPacketId(int id) {
        this.packetId = id;
    }

    public void setFrameIds(String frameIds) {
        this.frameIds = frameIds;
    }

    public void setPackets(List<Packet> chars) {
        this.packets = chars;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSettingBytes(byte[] settingBytes) {
        this.settingBytes = settingBytes;
    }

    /**
     * getBufferSize must be positive, because a value of zero makes the division throw
     * ArithmeticException. For example, with pktSize 20 and 45 values, count is 2 and spare is 5,
     * which gives two 20-byte packets with total 0 and 1 and one 5-byte packet with total 2. An
     * empty array leaves an empty packet list. Each int keeps only its low 8 bits.
     */
    public void splitIntoPackets(int bytes[], int previewId) {
        // Any packets already held are replaced, not appended to.
        packets = new ArrayList<>();

        int pktSize = LedSizeConfig.getBufferSize();
        int count = bytes.length / pktSize;
        int spare = bytes.length % pktSize;

        for (int j = 0; j < count; j++) {
            Packet packet = new Packet();
            packet.setIndex(-1);
            // total stores the packet's position j, and index stays -1.
            packet.setTotal(j);
            packet.setPreviewId(previewId);
            byte[] fullBuffer = new byte[pktSize];
            for (int k = 0; k < pktSize; k++) {
                int a = j * pktSize + k;
                if (a < bytes.length)
                    fullBuffer[k] = (byte) (bytes[a] & 0xFF);
            }
            packet.setBody(fullBuffer);
            packets.add(packet);
        }

        if (spare != 0) {
            Packet pkt = new Packet();
            pkt.setIndex(-1);
            pkt.setTotal(count);
            pkt.setPreviewId(previewId);
            byte[] spareBuffer = new byte[spare];
            for (int i = 0; i < spare; i++) {
                int b = count * pktSize + i;
                if (b < bytes.length)
                    spareBuffer[i] = (byte) (bytes[b] & 0xFF);
            }
            pkt.setBody(spareBuffer);
            packets.add(pkt);
        }
    }

    public int getPacketId() {
        return packetId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when packets is null or empty. Otherwise it returns one array per packet, in
     * list order.
     */
    public byte[][] getPayloads(boolean bitReverse) {
        byte[][] payloads = null;

        if (packets != null) {
            int charWidth = LedSizeConfig.getCharWidth();
            int charCount = packets.size();

            if (charCount > 0) {
                payloads = new byte[charCount][];

                for (int i = 0; i < charCount; i++) {
                    Packet c = packets.get(i);
                    byte[] dat = c.getBody();
                    // The returned array is the packet's own body object, not a copy. Packets
                    // built by splitIntoPackets have index -1, so they always take this branch.
                    if (bitReverse || c.getIndex() == -1) {
                        payloads[i] = dat;
                    } else {
                        // reverse the byte order inside each row and invert the transformed bytes
                        byte[] bitReversed = new byte[dat.length];
                        // The body needs at least getBytesPerColumn() * charWidth bytes. Any bytes
                        // after that stay zero in the copy. With a charWidth of 4, output column 0
                        // takes source column 3 and output column 1 takes source column 2.
                        for (int k = 0; k < LedSizeConfig.getBytesPerColumn(); k++) {
                            for (int j = 0; j < charWidth; j++) {
                                bitReversed[k * charWidth + j] = (byte) ~AppUtils.reverseBits(dat[k
                                        * charWidth + (charWidth - 1 - j)]);
                            }
                        }
                        payloads[i] = bitReversed;
                    }
                }
            }
        }
        return payloads;
    }

    public String getName() {
        return name;
    }

    public void setEffect(int effect) {
        this.effect = effect;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getMode() {
        return mode;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getEffect() {
        return effect;
    }

    public int getSpeed() {
        return speed;
    }

    public int getInterval() {
        return interval;
    }

    public List<Packet> getPackets() {
        return packets;
    }

    public byte[] getSettingBytes() {
        return settingBytes;
    }
}
