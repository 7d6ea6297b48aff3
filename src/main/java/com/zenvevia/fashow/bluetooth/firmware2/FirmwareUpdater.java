/*
 * Drives a firmware update through one shared instance that forwards each step to an OadUpgrader.
 * init has to run first, because it builds that upgrader from the GATT connection and command
 * characteristic and keeps the info and data characteristics for later calls. requestInfo stores
 * the callback that the later steps report to, and startUpdate hands the upgrader a file path and
 * a block count. The owner of the GATT connection feeds write results and characteristic
 * notifications back in through notifyGattStatus and handleCharacteristic.
 */
package com.zenvevia.fashow.bluetooth.firmware2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.zenvevia.fashow.bluetooth.firmware.OadUpgrader;

import java.io.File;

public class FirmwareUpdater {
    /**
     * Created lazily by the first getInstance call and held statically, so the callback and
     * upgrader kept by one update stay in place for the next caller.
     */
    private static FirmwareUpdater instance;

    public static FirmwareUpdater getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdater();
        }
        return instance;
    }

    private OadUpgrader transfer;
    public static String blockUuid;
    public static String identifyUuid;
    private FirmwareCallback listener;
    private BluetoothGattCharacteristic infoCharacteristic, dataCharacteristic;


    /**
     * The upgrader reports through whichever callback the last requestInfo stored; before any
     * requestInfo call it receives null.
     */
    public void notifyGattStatus(BluetoothGatt bluetoothGatt, int status) {
        transfer.onWrite(bluetoothGatt, status, listener);
    }

    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        transfer.onNotify(characteristic, listener);
    }

    /**
     * Call this before requestInfo, startUpdate and the notify methods. The identify and block
     * characteristic UUIDs go into static fields that every caller shares.
     */
    public void init(Context c, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic dataCharacteristic
            , BluetoothGattCharacteristic infoCharacteristic,
                     BluetoothGattCharacteristic cmdCharacteristic, String identifyUuid, String blockUuid) {
        FirmwareUpdater.identifyUuid = identifyUuid;
        FirmwareUpdater.blockUuid = blockUuid;
        this.dataCharacteristic = dataCharacteristic;
        this.infoCharacteristic = infoCharacteristic;
        transfer = new OadUpgrader(c, bluetoothGatt, cmdCharacteristic);
    }

    public void requestInfo(FirmwareCallback listener) {
        this.listener = listener;
        boolean result = transfer.cancel(infoCharacteristic);
        if (!result) {
            this.listener.onFailure("Failed to get firmware information,please check Bluetooth connection!");
        }
    }

    /**
     * The empty-path check reports to the callback only when requestInfo has stored one; otherwise
     * the call just returns.
     */
    public void startUpdate(boolean isDeep, String path, int phase, String firmwareType) {
        if (path.equals("")) {
            if (listener != null) {
                listener.onFailure("File path does not exist!");
            }
            return;
        }
        File file = new File(path);
        long sizeLong = file.length();
        // 按16字节一块计算块数
        int blocks = (int) Math.ceil(1.0f * sizeLong / 16f);
        // blocks counts 16-byte blocks, rounded up: a 1000-byte file gives 63. File.length() is 0
        // for a missing file, which gives 0 blocks.
        transfer.start(path, phase, blocks, isDeep, firmwareType, listener,infoCharacteristic,dataCharacteristic);
    }

    /**
     * Reports false before init, when no upgrader exists yet.
     */
    public boolean isUpdating() {
        return transfer != null ? transfer.isReady() : false;

    }

    public void cancel() {
        if (transfer != null) {
            transfer.clear();
        }
    }
}
