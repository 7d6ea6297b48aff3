package com.zenvevia.fashow.models;

/**
 * Fields start as empty strings rather than null. A setter can still store null.
 */
public class DeviceInfo {
    String name;
    String mac;
    String id;
    int type;

    public DeviceInfo(){
        name = "";
        mac = "";
        id = "";
        type = 0;
    }

    public String getName() {//名字
        return name;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getMac() {
        return mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getType() {
        return type;
    }
}
