/*
 * Drives BleManager and CommandSender with hand-made callbacks instead of a live link. The test
 * connects one panel and then gives its BluetoothGatt an empty callback, so every write completion
 * and notification reaches BleManager only through direct calls from the test. The recorder turns
 * each CommandCallback call into a string in events, so whole sequences can be compared as lists.
 * It checks, in order: a sender with no connector, the chunk queue, reassembly of fec8 reports,
 * parsing of ffe7 reports, a refused write, and the two-connection limit. A second test covers the
 * saved device list in DeviceStore.
 */
package com.zenvevia.fashow.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The command queue, the fec8 reassembly and the ffe7 reports; the connection limit; the saved list. */
@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {
    /**
     * JUnit makes a new instance of the class for each test, so events starts empty in every test
     * method. Within one test it is cleared between steps.
     */
    private final List<String> events = new ArrayList<>();
    private final CommandCallback recorder = new CommandCallback() {
        @Override
        public void onFinished() {
            events.add("finished");
        }

        @Override
        public void onFailed() {
            events.add("next");
        }

        @Override
        public void onValue(String tag, int value) {
            events.add(tag + "=" + value);
        }
    };

    /**
     * Gets the characteristic from the gatt's own service and sets its value, so BleManager reads
     * the bytes from the same object a real notification or write completion would carry.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String service, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(uuid));
        c.setValue(value);
        return c;
    }

    /**
     * Builds a 60-byte report: the letters LKT at the start, 60 at byte 5, and the three given
     * values at bytes 48, 50 and 52. Each value is truncated to its low 8 bits by the byte cast.
     */
    private static byte[] report(int code, int resent, int lost) {
        byte[] report = new byte[60];
        report[0] = 'L';
        report[1] = 'K';
        report[2] = 'T';
        report[5] = 60;
        report[48] = (byte) code;
        report[50] = (byte) resent;
        report[52] = (byte) lost;
        return report;
    }

    /**
     * Sends the report in 20-byte notifications, so a 60-byte report arrives as 3 pieces that
     * BleManager must join. For a length that is not a multiple of 20, copyOfRange would pad the
     * last piece with zeros.
     */
    private void deliver(BleManager ble, BluetoothGatt gatt, byte[] report) {
        for (int i = 0; i < report.length; i += 20) {
            ble.onCharacteristicChanged(gatt, characteristic(gatt, GattUuids.fec0ServiceUuid, GattUuids.fec8CharUuid,
                    Arrays.copyOfRange(report, i, i + 20)));
        }
    }

    @Test
    public void queueReassemblyReportsAndConnectionLimit() throws Exception {
        Phone.services();
        Robolectric.buildActivity(MainActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        LedPanel panel = new LedPanel("DM1664-01", "00:11:22:33:44:01");
        Host.connect(panel);
        BleManager ble = BleManager.getInstance(app);
        // Index 0 is the BluetoothGatt made by Host.connect, because no other connection to this
        // device was opened before.
        BluetoothGatt gatt = shadowOf(panel.device).getBluetoothGatts().get(0);
        // from here on, write completions come only from this test
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});

        // a sender with no connector: fec8 data before any start is dropped, and a command is refused
        CommandSender lone = new CommandSender(null, app);
        // The call must simply return, with no event recorded: a notification is ignored while no
        // command has been started.
        lone.onCharacteristicChanged(gatt, characteristic(gatt, GattUuids.fec0ServiceUuid, GattUuids.fec8CharUuid, new byte[20]));
        GattRequest request = new GattRequest();
        request.setServiceUuid(GattUuids.fec0ServiceUuid);
        request.setCharacteristicUuid(GattUuids.fec7CharUuid);
        request.setValue(new byte[]{1});
        // The item carries the TYPE_WRITE constant in its device address field. A sender built
        // with a null connector then refuses it through onFailed, which the recorder stores as
        // "next".
        request.setDeviceAddress(CommandSender.TYPE_WRITE);
        CommandItem item = new CommandItem();
        item.setGatt(gatt);
        item.setCommand(request);
        lone.start(new ArrayList<>(Arrays.asList(item)), Arrays.asList(gatt), recorder);
        assertEquals(Arrays.asList("next"), events);
        events.clear();

        byte[] a = {1, 2, 3}, b = {4, 5, 6};
        assertTrue(ble.sendChunks(new byte[][]{a, b}, recorder));
        // sendChunks writes only the first chunk right away. Each later chunk waits for a write
        // completion that carries the chunk just sent.
        assertArrayEquals(a, shadowOf(gatt).getLatestWrittenBytes());
        ble.onCharacteristicWrite(gatt, characteristic(gatt, GattUuids.fec0ServiceUuid, GattUuids.fec7CharUuid, b), 0);
        assertArrayEquals("a different value does not advance", a, shadowOf(gatt).getLatestWrittenBytes());
        ble.onCharacteristicWrite(gatt, characteristic(gatt, GattUuids.fec0ServiceUuid, GattUuids.fec7CharUuid, a), 0);
        // The completion that carries a moves the queue on to b. The callback fires only once the
        // last chunk is confirmed, which is why events stays empty here.
        assertArrayEquals(b, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(events.isEmpty());
        ble.onCharacteristicWrite(gatt, characteristic(gatt, GattUuids.fec0ServiceUuid, GattUuids.fec7CharUuid, b), 0);
        assertEquals(Arrays.asList("finished"), events);

        // fec8: a whole LKT report with equal counters is complete; unequal, or 0x91, is a failure
        events.clear();
        deliver(ble, gatt, report(0xF1, 3, 3));
        deliver(ble, gatt, report(0xF1, 3, 2));
        deliver(ble, gatt, report(0x91, 0, 0));
        // Three reports give three events. Code 0xF1 with equal values at bytes 50 and 52 reports
        // a finished value, "Text|Animation=1". Unequal values give onFailed, and code 0x91 gives
        // onFailed even with both values zero.
        assertEquals(Arrays.asList("Text|Animation=1", "next", "next"), events);

        // ffe7 reports
        events.clear();
        String[] reports = {"BL=3", "SW:OFF", "WM:FMA", "WM:PT", "WM:FPC", "WM:FPP", "SW:", "SW:ON"};
        for (String r : reports) {
            ble.onCharacteristicChanged(gatt, characteristic(gatt, GattUuids.ffe0ServiceUuid, GattUuids.ffe7CharUuid, r.getBytes()));
        }
        ble.onCharacteristicChanged(gatt, characteristic(gatt, GattUuids.ffe0ServiceUuid, GattUuids.ffe7CharUuid,
                new byte[]{'C', 'I', 'D', '=', 0, 0, 1, 2}));
        // Nine notifications give eight events, because "SW:" with nothing after it produces none.
        // The CID value is read big-endian from the four bytes after "CID=": 0x00000102 = 1 × 256
        // + 2 = 258.
        assertEquals(Arrays.asList("Brightness=3", "ONOFF=0", "Music=0", "PT=0", "Preview=0", "Drawing=0", "ONOFF=1", "CID=258"), events);
        // The power state follows the last ONOFF report, which was SW:ON.
        assertEquals(1, ble.getPowerState());

        // a write the stack refuses reports onFailed
        events.clear();
        // A nonzero result from writeCharacteristic makes sendChunks call onFailed at once. The
        // result is set back to 0 afterwards so later writes in this test still succeed.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        ble.sendChunks(new byte[][]{a}, recorder);
        assertEquals(Arrays.asList("next"), events);
        shadowOf(gatt).setWriteCharacteristicResult(0);

        // at most two connections: a third is refused
        LedPanel second = new LedPanel("DM1664-02", "00:11:22:33:44:02");
        Host.connect(second);
        LedPanel third = new LedPanel("DM1664-03", "00:11:22:33:44:03");
        // With two panels connected, connect refuses a third before creating any BluetoothGatt for
        // it, and the connected count stays 2.
        assertFalse(BluetoothLeService.getInstance().connect(third.device.getAddress()));
        assertTrue(shadowOf(third.device).getBluetoothGatts().isEmpty());
        assertEquals(2, BluetoothLeService.getInstance().getConnectedCount(app));
    }

    @Test
    public void savedDevicesListFormat() {
        Context app = RuntimeEnvironment.getApplication();
        // Before any save, loadDevices returns null, not an empty list.
        assertNull(DeviceStore.loadDevices(app));
        DeviceStore.saveDevice(app, "DM1664-01", "A1");
        DeviceStore.saveDevice(app, "DM1664-02", "A2");
        DeviceStore.saveDevice(app, "DM1664-01", "A1");
        List<DeviceStore.DeviceInfo> devices = DeviceStore.loadDevices(app);
        // Saving the same name and address again does not add a second entry, and entries keep the
        // order they were saved in, so A2 stays at index 1.
        assertEquals(2, devices.size());
        assertEquals("A2", devices.get(1).getAddress());
        DeviceStore.removeDevice(app, "A1");
        assertEquals("DM1664-02", DeviceStore.getFirstDeviceName(app));
        assertEquals("A2", DeviceStore.getFirstDeviceAddress(app));
        DeviceStore.clearDevices(app);
        // After clearDevices the first device name comes back as an empty string rather than null.
        assertEquals("", DeviceStore.getFirstDeviceName(app));
    }
}
