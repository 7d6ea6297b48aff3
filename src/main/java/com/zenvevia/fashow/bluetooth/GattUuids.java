/*
 * Holds UUID strings as plain text. Values of the form 0000xxxx-0000-1000-8000-00805f9b34fb are
 * 16-bit UUIDs expanded on the Bluetooth base UUID, while the f000 values are full 128-bit UUIDs.
 */
package com.zenvevia.fashow.bluetooth;

public class GattUuids {
    /**
     * 描述符
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String ffe0ServiceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static String fec0ServiceUuid = "0000fec0-0000-1000-8000-00805f9b34fb";
    public static String f000ffc0Uuid = "f000ffc0-0451-4000-b000-000000000000";

    public static String ffe6CharUuid = "0000ffe6-0000-1000-8000-00805f9b34fb";
    public static String fec8CharUuid = "0000fec8-0000-1000-8000-00805f9b34fb";
    public static String f000ffc1Uuid = "f000ffc1-0451-4000-b000-000000000000";

    public static String ffe7CharUuid = "0000ffe7-0000-1000-8000-00805f9b34fb";
    public static String f000ffc2Uuid = "f000ffc2-0451-4000-b000-000000000000";
    public static String fec7CharUuid = "0000fec7-0000-1000-8000-00805f9b34fb";
}
