package com.zenvevia.fashow.bluetooth.firmware2;

/**
 * Receives events from the firmware update; onImageInfo carries the module's type, image channel
 * and firmware version.
 */
public interface FirmwareCallback {

    void onFailure(String msg);

    void onComplete();
    
    void onOadCommandSent();
    
    void onImageInfo(String module, String channel, float version);

}
