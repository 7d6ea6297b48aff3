package com.zenvevia.fashow.bluetooth.firmware2;

/**
 * Receives events from the firmware update; onProgress carries the firmware version and name.
 */
public interface FirmwareCallback {

    void onFailure(String msg);

    void onComplete();
    
    void onCancel2();
    
    void onProgress(String version, String name, float process);

}
