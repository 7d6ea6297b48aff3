package com.zenvevia.fashow.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the LED panel, a Bluetooth LE device that can't be had here; not part of the app.
 * It lives on Robolectric's Bluetooth shadows: it advertises to the app's LE scan under its name,
 * and once the app opens a connection it offers the panel's services (ffe0: ffe6 commands, ffe7
 * reports; fec0: fec7 data, fec8 replies; f000ffc0: ffc1, ffc2 firmware), completes each write
 * with the written value and answers as a panel does: SW:ON / SW:OFF, BL=n, WM:..., CID= on ffe7,
 * and an LKT report on fec8 once a whole LKB message has arrived. It keeps what it received.
 *
 * Its boot loader (a cc2640 module) takes firmware over ffc1/ffc2: the identify write on ffc1 is
 * answered with the module's image info, the image header with a request for block 0; each block
 * received on ffc2 is checked against the image and the next one is asked for, and after the last
 * it reports 0xFFFF (all blocks right) or 0xFFFE; a block past the image's end is kept, not answered.
 * As on a phone, every write completes later, from the main looper, and the panel answers after that.
 */
public class LedPanel extends BluetoothGattCallback {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final String FFE0 = "0000ffe0" + BASE, FFE6 = "0000ffe6" + BASE, FFE7 = "0000ffe7" + BASE;
    private static final String FEC0 = "0000fec0" + BASE, FEC7 = "0000fec7" + BASE, FEC8 = "0000fec8" + BASE;
    private static final String FFC0 = "f000ffc0-0451-4000-b000-000000000000";
    private static final String FFC1 = "f000ffc1-0451-4000-b000-000000000000";
    private static final String FFC2 = "f000ffc2-0451-4000-b000-000000000000";
    private static final List<LedPanel> connected = new ArrayList<>();

    public final BluetoothDevice device;
    /** ffe6 commands as text, in the order received. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Whole LKB messages received on fec7. */
    public final List<byte[]> messages = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Every other fec7 write (the live drawing's FPC packets). */
    public final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
    /** What CID? answers (a standard panel). */
    public int cid = 0x00101000;
    /** What BL? answers: the brightness last set. */
    private int brightness = 2;
    /** The boot loader: its firmware version (two BCD digits each side: 0x0110 is 1.10), the image it expects. */
    public int firmwareVersion = 0x0110;
    public byte[] image;
    /** Firmware blocks received, and whether each matched the image. */
    public final List<Integer> blocks = Collections.synchronizedList(new ArrayList<Integer>());
    private boolean blocksRight = true;
    private final android.os.Handler later = new android.os.Handler(android.os.Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private ByteArrayOutputStream message;
    private int messageLength;

    public LedPanel(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        services.add(service(FFE0, FFE6, FFE7));
        services.add(service(FEC0, FEC7, FEC8));
        services.add(service(FFC0, FFC1, FFC2));
    }

    private static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Delivers one advertisement to every LE scan the app has running. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // The scan record passed is empty, while a real advertisement carries its advertising
            // data (flags, name, service UUIDs). An app reading anything from the scan record
            // finds nothing here, only the name set on the device.
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /**
     * Answers the connection the app opened to this panel: reports it connected, and discovery then
     * finds the panel's services. Returns false while the app has opened none.
     */
    public boolean accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            return false;
        }
        gatt = gatts.get(gatts.size() - 1);
        if (shadowOf(gatt).getGattCallback() != this) {
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
        }
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        synchronized (connected) {
            connected.add(this);
            updateManager();
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        return true;
    }

    /** The panel goes away (out of range, switched off): the app sees the link drop. */
    public void drop() {
        // This calls disconnect on the app's own BluetoothGatt; on a phone a lost panel is
        // reported by the stack through onConnectionStateChange, not by a disconnect call on the
        // app's object.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean isConnected() {
        synchronized (connected) {
            return connected.contains(this);
        }
    }

    private static void updateManager() {
        ShadowBluetoothManager manager = shadowOf((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE));
        ShadowBluetoothManager.reset();
        for (LedPanel panel : connected) {
            manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, panel.device);
        }
    }

    /** Sends a notification on one of the panel's characteristics. */
    private void notify(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    private BluetoothGattCharacteristic find(String uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException(uuid);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            synchronized (connected) {
                connected.remove(this);
                updateManager();
            }
        }
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // The stack reports the write complete later, from the main looper (the app's queue sends its
        // next item from inside that report); the panel takes the value and answers after that.
        final byte[] value = characteristic.getValue().clone();
        final String uuid = characteristic.getUuid().toString();
        later.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicWrite(gatt, characteristic, status);
        });
        later.post(() -> {
            if (uuid.equals(FFE6)) {
                command(new String(value));
            } else if (uuid.equals(FEC7)) {
                data(value);
            } else if (uuid.equals(FFC1)) {
                identify(value);
            } else if (uuid.equals(FFC2)) {
                block(value);
            }
        });
    }

    private void command(String command) {
        commands.add(command);
        if (command.equals("SW:ON") || command.equals("SW:OFF") || command.startsWith("WM:")) {
            notify(FFE7, command.getBytes());
        } else if (command.startsWith("BL:")) {
            brightness = command.charAt(3) - '0';
            notify(FFE7, ("BL=" + brightness).getBytes());
        } else if (command.equals("BL?")) {
            notify(FFE7, ("BL=" + brightness).getBytes());
        } else if (command.equals("CID?")) {
            notify(FFE7, new byte[]{'C', 'I', 'D', '=', (byte) (cid >> 24), (byte) (cid >> 16), (byte) (cid >> 8), (byte) cid});
        }
    }

    private void identify(byte[] value) {
        if (value.length == 12) {
            // image info: version (BCD), type 0x0A50 (cc2640) at bytes 6-7, checksum at byte 4
            byte[] info = new byte[16];
            info[0] = (byte) (firmwareVersion >> 8);
            info[1] = (byte) firmwareVersion;
            info[6] = 0x0A;
            info[7] = 0x50;
            byte checksum = (byte) 0xFF;
            for (int i = 0; i < info.length; i++) {
                checksum ^= i == 4 ? 0x0F : i == 9 ? (byte) 0xF0 : info[i];
            }
            info[4] = checksum;
            notify(FFC1, info);
        } else {
            blocks.clear();
            blocksRight = true;
            notify(FFC2, new byte[]{0, 0});
        }
    }

    private void block(byte[] value) {
        int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
        blocks.add(index);
        if (image != null && index * 16 >= image.length) {
            return;
        }
        blocksRight &= image != null && Arrays.equals(Arrays.copyOfRange(value, 2, 18), Arrays.copyOfRange(image, index * 16, index * 16 + 16));
        int next = index + 1;
        if (image != null && next * 16 >= image.length) {
            next = blocksRight && blocks.size() * 16 >= image.length ? 0xFFFF : 0xFFFE;
        }
        notify(FFC2, new byte[]{(byte) next, (byte) (next >> 8)});
    }

    private void data(byte[] value) {
        if (value.length >= 6 && value[0] == 'L' && value[1] == 'K' && value[2] == 'B') {
            message = new ByteArrayOutputStream();
            messageLength = ((value[4] & 0xFF) << 8) | (value[5] & 0xFF);
        }
        if (message == null) {
            packets.add(value);
            return;
        }
        message.write(value, 0, Math.min(value.length, messageLength - message.size()));
        if (message.size() >= messageLength) {
            messages.add(message.toByteArray());
            message = null;
            report(messages.size());
        }
    }

    /** The LKT report: 60 bytes in 20-byte chunks, byte 48 0xF1 and two equal counters: all received. */
    private void report(int count) {
        byte[] report = new byte[60];
        report[0] = 'L';
        report[1] = 'K';
        report[2] = 'T';
        report[5] = (byte) report.length;
        report[48] = (byte) 0xF1;
        report[50] = report[52] = (byte) count;
        for (int i = 0; i < report.length; i += 20) {
            notify(FEC8, Arrays.copyOfRange(report, i, i + 20));
        }
    }
}
