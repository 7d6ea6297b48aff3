/*
 * Drives the firmware update screen against the LedPanel and the update host's DownloadServer. It
 * checks the toasts for no connection and for a rejected cid, then the server version shown once a
 * valid panel is connected. It follows a full block transfer for device 1, a second run where each
 * block is named, the up-to-date case, image info that fails its check, and the update log. The
 * panel's public fields (image, cid, firmwareVersion) are changed between steps to steer the next
 * check, and panel.blocks records each block index received. One screen, oad, stays open through
 * every step after the version check.
 */
package com.zenvevia.fashow.activitys;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.bluetooth.BleManager;
import com.zenvevia.fashow.bluetooth.GattUuids;
import com.zenvevia.fashow.bluetooth.firmware.FirmwareDownloader;
import com.zenvevia.fashow.bluetooth.firmware2.FirmwareUpdater;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareOadActivityTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The start button opens a device dialog. Clicking device 1 in that latest dialog starts the
     * update, so the call must follow a state where the dialog can open.
     */
    private static void chooseDevice1(FirmwareOadActivity oad) {
        oad.findViewById(R.id.btt_start_update).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_device1).performClick();
    }

    @Test
    public void versionCheckTransferLatestFailureAndLog() throws Exception {
        FirmwareDownloader.updatesHost = new DownloadServer("updates.example").address();
        Phone.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built before any panel is connected, so it shows no_connected_devices and the
        // tv_fuqi_shuaxin view.
        final FirmwareOadActivity offline = Robolectric.buildActivity(FirmwareOadActivity.class).setup().get();
        assertEquals(offline.getString(R.string.no_connected_devices), Host.latestToast());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tv_fuqi_shuaxin).getVisibility());

        final LedPanel panel = new LedPanel("DM1664-01", "00:11:22:33:44:01");
        // The image is read from the server's data folder relative to the working directory; it is
        // 2048 bytes, as the log later shows.
        panel.image = Files.readAllBytes(new File("stubs/data/updates.example/BLE_OTA/Dot-Matrix/firmware/cc2640.bin").toPath());
        Host.connect(panel);
        // The cid is changed after connecting, so only screens opened from here on see it.
        panel.cid = 1;
        final FirmwareOadActivity unknown = Robolectric.buildActivity(FirmwareOadActivity.class).setup().get();
        Host.waitFor(() -> (unknown.getString(R.string.cid_error) + " error:4").equals(Host.latestToast()));

        panel.cid = 0x00101000;
        main.findViewById(R.id.ly_tab_menu_setting).performClick();
        // The settings tab's views are ready only after the looper runs, so the firmware row can
        // be clicked after this.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.rl_firmware_update).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final FirmwareOadActivity oad = Robolectric.buildActivity(FirmwareOadActivity.class, intent).setup().get();
        Host.waitFor(() -> text(oad, R.id.tv_fuqi_version).equals("v1.20"));

        // the transfer: back while it runs asks first
        chooseDevice1(oad);
        // Runs the main looper one task at a time and stops as soon as the transfer has started.
        // This way the chip, version and back prompt are checked while the transfer is still
        // running rather than after it.
        while (!FirmwareUpdater.getInstance().isUpdating()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("cc2640", text(oad, R.id.tv_firmware_ic));
        assertEquals("v1.1", text(oad, R.id.tv_firmware_version));
        oad.findViewById(R.id.rl_back).performClick();
        assertEquals(oad.getString(R.string.is_oading), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        // Cancelling the back prompt lets the transfer run on to success.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();
        Host.waitFor(() -> oad.getString(R.string.upgrade_success).equals(Host.latestToast()));
        // 2048 bytes in 16-byte blocks is 128 blocks, indexed 0 to 127, so the last entry is block
        // 127.
        assertEquals(2048 / 16, panel.blocks.size());
        assertEquals(Integer.valueOf(127), panel.blocks.get(127));
        // The progress bar's private field ends at 1000, its full value.
        assertEquals(1000, (int) ReflectionHelpers.getField(oad.findViewById(R.id.roundProgressBar), "progress"));

        // "Device 2": the loader names each block; every block taken once, in order
        oad.findViewById(R.id.radioButton1).performClick();
        panel.blocks.clear();
        // Clearing toasts stops the earlier upgrade_success from meeting the next wait at once.
        ShadowToast.reset();
        chooseDevice1(oad);
        Host.waitFor(() -> oad.getString(R.string.upgrade_success).equals(Host.latestToast()));
        // The recorded indexes must equal 0 through 127 in order, which proves no block was
        // repeated or skipped.
        assertEquals(IntStream.range(0, 2048 / 16).boxed().collect(Collectors.toList()), panel.blocks);

        // a module as new as the server's: nothing is sent
        panel.firmwareVersion = 0x0120;
        panel.blocks.clear();
        chooseDevice1(oad);
        Host.waitFor(() -> "Your firmware is the latest version!".equals(Host.latestToast()));
        // No block arrived, so the up-to-date case sent nothing.
        assertTrue(panel.blocks.isEmpty());

        // image info that fails its checksum: the failure message, and the update stops
        BluetoothGatt gatt = shadowOf(panel.device).getBluetoothGatts().get(0);
        // The image-info characteristic is found on the panel's first GATT connection by the two
        // GattUuids constants.
        BluetoothGattCharacteristic info = gatt.getService(UUID.fromString(GattUuids.f000ffc0Uuid))
                .getCharacteristic(UUID.fromString(GattUuids.f000ffc1Uuid));
        info.setValue(new byte[]{0x01, 0x10, 0, 0, 0x55, 0, 0x0A, 0x50, 0, 0, 0, 0, 0, 0, 0, 0});
        // The bad value is passed through BleManager's change callback by hand, as if the panel
        // had sent it.
        BleManager.getInstance(oad).onCharacteristicChanged(gatt, info);
        Host.waitFor(() -> "Upgrade failed!".equals(Host.latestToast()));
        // The failure also ends the panel's connection.
        Host.waitFor(() -> !panel.isConnected());

        // the update log
        oad.findViewById(R.id.iv_log).performClick();
        // The log screen is built from the intent the log icon started.
        UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class, shadowOf(oad).getNextStartedActivity()).setup().get();
        assertEquals("DM1664-standard.bin", text(log, R.id.tv_log_firmware_name));
        assertTrue(text(log, R.id.tv_log_version).contains("1.20"));
        assertEquals("2.0kb", text(log, R.id.tv_log_size)); // the 2048-byte image
        // The update notes appear as two rows; the first one holds the first note's text.
        assertEquals(2, ((LinearLayout) log.findViewById(R.id.lr_update_log)).getChildCount());
        assertEquals("Brighter scrolling text", ((TextView) ((LinearLayout) log.findViewById(R.id.lr_update_log)).getChildAt(0)).getText().toString());
    }
}
