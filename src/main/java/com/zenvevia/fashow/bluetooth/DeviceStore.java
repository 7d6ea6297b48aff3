/*
 * Keeps the saved device list as one preferences string of name/address entries joined by commas,
 * such as "Lamp/11:22,Desk/33:44", read and written through SharedPrefsHelper under deviceListKey.
 * Every method re-splits that string rather than caching it, and an empty string means no devices.
 * saveDevice adds an entry only when its address is not already stored, and removeDevice rebuilds
 * the list through saveDevice.
 */
package com.zenvevia.fashow.bluetooth;

import android.content.Context;

import com.zenvevia.fashow.prefs.SharedPrefsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备存储管理
 */
public class DeviceStore {
    /**
     * Preferences key under which the whole list is stored; changing it leaves previously saved
     * devices unread.
     */
    public static String deviceListKey = "device_adrress";


    /**
     * 设备信息类
     */
    public static class DeviceInfo {
        private String name;
        private String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String addr) {
            this.address = addr;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * 读取已保存的设备列表
     */
    public static List<DeviceInfo> loadDevices(Context context) {
        // Returns null, not an empty list, when nothing is stored. An entry is kept only if
        // splitting on "/" gives exactly two parts. "/11:22" keeps an empty name, while "Lamp/"
        // and "a/b/c" are dropped, since split discards trailing empty strings.
        String deviceString = SharedPrefsHelper.getString(context, deviceListKey);
        if (!deviceString.equals("")) {
            List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            String[] deviceArray = deviceString.split(",");
            for (int i = 0; i < deviceArray.length; i++) {
                String deviceAttributeString = deviceArray[i];
                String[] deviceAttributes = deviceAttributeString.split("/");
                if (deviceAttributes.length == 2) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setName(deviceAttributes[0]);
                    deviceInfo.setAddress(deviceAttributes[1]);
                    devices.add(deviceInfo);
                }
            }
            return devices;
        }
        return null;
    }

    public static void removeDevice(Context context, String addr) {
        // Rebuilds the list by clearing it and saving back, in order, every well-formed entry
        // whose address differs from addr. An address not in the list leaves its well-formed
        // entries as they were.
        String deviceString = SharedPrefsHelper.getString(context, deviceListKey);
        clearDevices(context);
        if (!deviceString.equals("")) {
            String[] deviceArray = deviceString.split(",");
            for (int i = 0; i < deviceArray.length; i++) {
                String deviceAttributeString = deviceArray[i];
                String[] deviceAttributes = deviceAttributeString.split("/");
                if (deviceAttributes.length == 2 && !deviceAttributes[1].equals(addr)) {
                    saveDevice(context, deviceAttributes[0], deviceAttributes[1]);
                }
            }
        }
    }

    /**
     * 保存设备信息
     */
    public static void saveDevice(Context context, String name, String address) {
        // For a non-empty list, the new entry is appended only when the loop reaches the last
        // index without a matching address. Saving C into [A, B] appends it, while saving B breaks
        // at index 1 and keeps the name already stored for B.
        String deviceListString = SharedPrefsHelper.getString(context, deviceListKey);
        if (deviceListString.equals("")) {
            deviceListString = name + "/" + address;
        } else {
            List<DeviceInfo> devices = loadDevices(context);
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo device = devices.get(i);
                if (device.getAddress().equals(address)) {
                    break;
                }
                if (i == devices.size() - 1) {
                    deviceListString += "," + name + "/" + address;
                }
            }
        }
        SharedPrefsHelper.putString(context, deviceListKey, deviceListString);
    }


    /**
     * 获取第一个设备名称
     */
    public static String getFirstDeviceName(Context context) {
        // Looks only at the first comma-separated entry and returns "" when it is malformed, even
        // if later entries are well-formed.
        String deviceString = SharedPrefsHelper.getString(context, deviceListKey);
        if (!deviceString.equals("")) {
            String[] deviceArray = deviceString.split(",");
            if (deviceArray.length >= 1) {
                String deviceAttributeString1 = deviceArray[0];
                String[] deviceAttributes1 = deviceAttributeString1.split("/");
                if (deviceAttributes1.length == 2) {
                    return deviceAttributes1[0];
                }
            }
        }
        return "";
    }

    public static String getFirstDeviceAddress(Context context) {
        // Same first-entry rule as getFirstDeviceName, returning the address part instead.
        String deviceString = SharedPrefsHelper.getString(context, deviceListKey);
        if (!deviceString.equals("")) {
            String[] deviceArray = deviceString.split(",");
            if (deviceArray.length >= 1) {
                String deviceAttributeString1 = deviceArray[0];
                String[] deviceAttributes1 = deviceAttributeString1.split("/");
                if (deviceAttributes1.length == 2) {
                    return deviceAttributes1[1];
                }
            }
        }
        return "";
    }


    /**
     * 清空设备
     */
    public static void clearDevices(Context context) {
        // loadDevices reads the empty string written here as no devices and returns null for it.
        SharedPrefsHelper.putString(context, deviceListKey, "");
    }

}
