/*
 * Groups the callback interfaces of the Bluetooth layer. BluetoothLeService implements
 * ConnectionStateListener, and its setDataListener hands a DataListener to BleManager.
 */
package com.zenvevia.fashow.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class GattCallbacks {


    public interface ConnectionStateListener {
        /**
         * BluetoothLeService reads state 1 as connected, 2 as disconnected and 3 as services
         * discovered, and ignores other values.
         */
        void onConnectionStateChange(int state, BluetoothDevice device);
    }

    public interface DataListener {

        void onDataReceived(BluetoothDevice device, int dataType, byte[] data);
    }

    public interface CharacteristicChangedListener {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface CharacteristicReadListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface CharacteristicWriteListener {
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }
}
