/*
 * Plain mutable holder pairing a BluetoothGatt connection with an integer state and a byte array
 * that is null until set; its methods only store and return these values.
 */
package com.zenvevia.fashow.bluetooth;

import android.bluetooth.BluetoothGatt;

public class GattHolder {
    private BluetoothGatt gatt;
    private int state;
    private byte[] data = null;

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public byte[] getData() {
        return data;
    }
}
