/*
 * Holds one chunk of an upload: header and body bytes plus index, total and previewId.
 * PacketBatch.splitIntoPackets stores each chunk's position in total and leaves index at -1.
 * getPayloads then sends such bodies unchanged.
 */
package com.zenvevia.fashow.models;

import java.io.Serializable;

public class Packet implements Serializable {

    private byte[] header; // 包头
    private byte[] body; // 主内容
    /**
     * At -1, PacketBatch.getPayloads returns the body as is instead of the mirrored and inverted
     * copy.
     */
    private int index = -1;
    private int total = -1;
    private int previewId = 0;

    public Packet() {
    }

    public int getIndex() {
        return index;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setPreviewId(int previewId) {
        this.previewId = previewId;
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }

    public int getPreviewId() {
        return previewId;
    }

}
