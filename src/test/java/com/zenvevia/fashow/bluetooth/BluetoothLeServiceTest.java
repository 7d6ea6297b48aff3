/*
 * Follows BluetoothLeService through one panel's life. On connecting, the panel is saved as the
 * first device, a services-discovered broadcast carrying its name is sent, the vibrator runs and
 * the LED size is chosen. The test then drops the link twice and counts the BluetoothGatt objects
 * made for the device, to show that the service reconnects on its own both times. Host.connect,
 * LedPanel.drop and LedPanel.accept drive the panel side. The last step makes a connection attempt
 * fail and checks that its BluetoothGatt is closed.
 */
package com.zenvevia.fashow.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.presets.LedSizeManager;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    @Test
    public void discoverySavesAnnouncesSwitchesOnSizesAndTheTimerReconnects() throws Exception {
        Phone.services();
        Context app = RuntimeEnvironment.getApplication();
        final List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before MainActivity is built, so no broadcast is missed. It
        // records each broadcast as the action and the deviceName extra joined by a space, which
        // is what the waitFor below looks for.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("deviceName"));
            }
        }, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
        Robolectric.buildActivity(MainActivity.class).setup();
        final LedPanel panel = new LedPanel("DM1248-07", "00:11:22:33:44:07");

        Host.connect(panel);
        // Right after Host.connect returns, the panel is stored in DeviceStore as the first saved
        // device, both name and address.
        assertEquals("DM1248-07", DeviceStore.getFirstDeviceName(app));
        assertEquals("00:11:22:33:44:07", DeviceStore.getFirstDeviceAddress(app));
        Host.waitFor(() -> broadcasts.contains(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED + " DM1248-07"));
        // The exact pattern passed to the Vibrator is compared, so changing the timing or length
        // of that pattern breaks this check.
        assertArrayEquals(new long[]{500, 200, 500, 1},
                shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // The panel name DM1248-07 selects SIZE_12X48, and the preset list is rebuilt to 12
        // entries for that size.
        assertEquals(LedSizeConfig.SIZE_12X48, LedSizeConfig.getCurrentSize());
        assertEquals(12, LedSizeManager.getPresets().size());

        // the panel drops; the timer connects the saved panel again
        panel.drop();
        Host.waitFor(() -> !panel.isConnected() && !BluetoothLeService.getInstance().isDeviceConnected("00:11:22:33:44:07"));
        // The first BluetoothGatt is the original connection and the second is the reconnect
        // attempt started by the timer. accept then completes that second connection.
        Host.waitFor(() -> shadowOf(panel.device).getBluetoothGatts().size() == 2);
        panel.accept();
        Host.waitFor(() -> BluetoothLeService.getInstance().isDeviceConnected("00:11:22:33:44:07"));

        // after "disconnect all" a panel connected again is reconnected too
        BluetoothLeService.getInstance().disconnectAll();
        Host.waitFor(() -> !panel.isConnected());
        Host.connect(panel);
        panel.drop();
        // The count reaches 4 in this order: the first connection, the timer's reconnect,
        // Host.connect after disconnectAll, and the timer's reconnect after this drop. So the
        // panel is still reconnected after disconnectAll.
        Host.waitFor(() -> shadowOf(panel.device).getBluetoothGatts().size() == 4);

        // a connection that fails is closed
        LedPanel far = new LedPanel("DM1248-08", "00:11:22:33:44:08");
        BluetoothLeService.getInstance().connect(far.device.getAddress());
        android.bluetooth.BluetoothGatt attempt = shadowOf(far.device).getBluetoothGatts().get(0);
        // The callback is invoked by hand with a nonzero status and STATE_DISCONNECTED, so the
        // test sees the failure path without any real link.
        shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        org.junit.Assert.assertTrue(shadowOf(attempt).isClosed());
    }
}
