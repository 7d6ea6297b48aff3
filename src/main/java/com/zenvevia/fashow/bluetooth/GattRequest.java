/*
 * Describes one characteristic operation for the command queue: the service and characteristic
 * UUID strings, an address string, a byte value, and an integer type, all set through plain
 * setters.
 */
package com.zenvevia.fashow.bluetooth;

public class GattRequest {
    private String serviceUuid;
    private String characteristicUuid;
    private String deviceAddress;
    private byte[] value;
    private int type;

    /**
     * The defaults are empty strings, a null value and type 2, the same type most BleManager send
     * paths set explicitly. A request whose value is never set carries null.
     */
    public GattRequest() {
        serviceUuid = "";
        characteristicUuid = "";
        deviceAddress = "";
        value = null;
        type = 2;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public void setCharacteristicUuid(String characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public byte[] getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
