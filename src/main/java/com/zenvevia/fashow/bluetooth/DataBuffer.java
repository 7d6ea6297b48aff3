/*
 * Holds one chunk of bytes, read through getData by send methods.
 */
package com.zenvevia.fashow.bluetooth;

public class DataBuffer {
    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
