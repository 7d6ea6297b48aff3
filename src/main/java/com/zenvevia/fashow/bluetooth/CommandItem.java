/*
 * Pairs one GATT request with the device connection it targets; CommandSender queues and sends
 * these pairs in order.
 */
package com.zenvevia.fashow.bluetooth;

import android.bluetooth.BluetoothGatt;

public class CommandItem {
  // 目标设备
  private BluetoothGatt gatt;
  // 命令体
  private GattRequest command;

  public BluetoothGatt getGatt() {
    return gatt;
  }

  public void setGatt(BluetoothGatt gatt) {
    this.gatt = gatt;
  }

  public void setCommand(GattRequest command) {
    this.command = command;
  }

  public GattRequest getCommand() {
    return command;
  }
}
