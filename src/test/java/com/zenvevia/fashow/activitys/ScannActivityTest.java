/*
 * Walks the scan screen from start to finish, from the permission prompt to the final "disconnect
 * all". The test first switches Bluetooth off, grants the location permission MainActivity asks
 * for, and builds ScannActivity from the intent MainActivity started. LedPanel objects advertise
 * with a given signal strength, and list rows are clicked by position after the main looper idles.
 * Each rescan starts a fresh list, so row 0 is always the panel that advertised last. Later steps
 * depend on the earlier ones, in this order: connect, refuse a panel of another type, clear slot
 * 1, reconnect, fill slot 2, hit the limit, disconnect all.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannActivityTest {

    /**
     * Reads the current text of a TextView by id, so the device slots can be compared with a panel
     * name or a string resource.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void enableScanConnectRefuseOtherTypeClearAndDisconnectAll() throws Exception {
        Phone.services();
        // Bluetooth is off before MainActivity is built, so ScannActivity must send an enable
        // request before it scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_scan).performClick();
        // The scan button does not open the scan screen directly. It first requests
        // ACCESS_FINE_LOCATION, and only the granted result passed to onRequestPermissionsResult
        // starts ScannActivity.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ScannActivity.class.getName(), started.getComponent().getClassName());
        BluetoothAdapter.getDefaultAdapter().startDiscovery(); // a discovery is running as the screen opens
        final ScannActivity scan = Robolectric.buildActivity(ScannActivity.class, started).setup().get();
        // Bluetooth is off: the app asks to enable it, and scans once it is on
        Intent enable = shadowOf(scan).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is switched on before the RESULT_OK is delivered, so when the activity reacts
        // to the result the adapter already reports enabled.
        shadowOf(scan).receiveResult(enable, Activity.RESULT_OK, null);

        LedPanel panel = new LedPanel("DM1664-01", "00:11:22:33:44:01");
        LedPanel other = new LedPanel("DM1632-02", "00:11:22:33:44:02");
        // Three devices advertise, but only the two whose names start with DM appear in the list.
        // The headphones are left out by name and not by signal, so the count of 2 checks the
        // filter.
        new LedPanel("Headphones-1", "00:11:22:33:44:03").advertise(-90);
        panel.advertise(-50);
        other.advertise(-70);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = scan.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());

        // Clicking row 0 must open a connection that the DM1664-01 panel accepts. After that, both
        // the slot label and the SW:ON command are reached through Host.waitFor, not checked at
        // once.
        shadowOf(list).performItemClick(0);
        assertTrue(panel.accept());
        Host.waitFor(() -> text(scan, R.id.tv_device1).equals("DM1664-01"));
        Host.waitFor(() -> panel.commands.contains("SW:ON"));

        // a panel of another type may not join
        scan.findViewById(R.id.tv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the rescan only the DM1632 panel advertises, so row 0 is now that panel. Its type
        // differs from the connected DM1664 panel, which makes the click below produce the
        // not_the_same_type toast.
        other.advertise(-70);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        assertEquals(scan.getString(R.string.not_the_same_type), Host.latestToast());
        // The refusal happens before any connection is opened: no BluetoothGatt was ever created
        // for that device.
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());

        scan.findViewById(R.id.tv_clear1).performClick();
        assertEquals(scan.getString(R.string.connect_device1), text(scan, R.id.tv_device1));
        Host.waitFor(() -> panel.commands.contains("DISCON"));
        // Clearing slot 1 resets its label at once and sends DISCON. The link itself is only seen
        // as down after the main looper has run 600 ms of delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(panel.isConnected());

        // connect again, then disconnect all
        panel.advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        assertTrue(panel.accept());
        Host.waitFor(() -> text(scan, R.id.tv_device1).equals("DM1664-01"));

        // two panels at most: a third is refused with a toast, and no connecting dialog opens
        LedPanel second = new LedPanel("DM1664-04", "00:11:22:33:44:04");
        scan.findViewById(R.id.tv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        second.advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        assertTrue(second.accept());
        // The second DM1664 panel goes into slot 2 because slot 1 is still taken by the panel
        // reconnected above.
        Host.waitFor(() -> text(scan, R.id.tv_device2).equals("DM1664-04"));
        scan.findViewById(R.id.tv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        new LedPanel("DM1664-05", "00:11:22:33:44:05").advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(0);
        assertEquals(scan.getString(R.string.reached_connection_limit), Host.latestToast());
        // With both slots filled, the click on a fifth panel is refused with the
        // reached_connection_limit toast, and the connecting dialog is left not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        scan.findViewById(R.id.rl_disconnect).performClick();
        // The 600 ms wait has the same purpose as after clearing slot 1: the disconnect finishes
        // through delayed main looper work, and only after that are both slot labels reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(panel.isConnected());
        assertEquals(scan.getString(R.string.connect_device1), text(scan, R.id.tv_device1));
        assertEquals(scan.getString(R.string.connect_device2), text(scan, R.id.tv_device2));
    }
}
