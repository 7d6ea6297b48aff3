/*
 * Holds a device's name, MAC, state text and RSSI, with plain getters and setters.
 */
package com.zenvevia.fashow.models;

public class DeviceInfo {
    String name;
    String mac;
    String state;
    int rssi;

    /**
     * Starts the strings empty and rssi at 0, so the getters return null only if a setter is given
     * null.
     */
    public DeviceInfo(){
        name = "";
        mac = "";
        state = "";
        rssi = 0;
    }

    public String getName() {//名字
        return name;
    }
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getMac() {
        return mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getRssi() {
        return rssi;
    }
}
