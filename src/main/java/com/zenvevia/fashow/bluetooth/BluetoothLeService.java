/*
 * Runs as an Android bound service that owns the BleManager singleton and passes scan, connect,
 * write and disconnect requests on to it. Most of these return false while no manager is set.
 * BleManager reports connection changes back through onConnectionStateChange, which turns them
 * into broadcast intents carrying the device name and address. A java.util.Timer started in
 * onCreate wakes every five seconds, reads the saved device list from DeviceStore and asks
 * BleManager to connect a saved device that is not connected. bleManager and the timer are both
 * set up in onCreate.
 */
package com.zenvevia.fashow.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.zenvevia.fashow.bluetooth.DeviceStore.DeviceInfo;
import com.zenvevia.fashow.presets.LedSizeConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLeService extends Service implements GattCallbacks.ConnectionStateListener {
    private static String logTag = "BluetoothLeService";
    private BleManager bleManager;
    /**
     * Timer and task are null while reconnection is stopped. Stopping cancels and drops both,
     * because a cancelled java.util.Timer or TimerTask cannot be scheduled again, so each start
     * needs fresh objects.
     */
    private Timer reconnectTimer = null;
    private TimerTask reconnectTask = null;

    /**
     * Hands back the LocalBinder made in onCreate, which the system runs before any bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    protected IBinder binder = null;

    /**
     * 本地 Binder，返回服务实例
     */
    public class LocalBinder extends Binder {

        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    // 蓝牙连接状态改变触发的 Actions
    public final static String ACTION_GATT_CONNECTED = "com.zenvevia.fashow.bluetooth.ACTION_GATT_CONNECTED";
    public final static String
            ACTION_GATT_DISCONNECTED = "com.zenvevia.fashow.bluetooth.ACTION_GATT_DISCONNECTED";
    public final static String
            ACTION_GATT_SERVICES_DISCOVERED = "com.zenvevia.fashow.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * Resolved through BluetoothHelper rather than a field of this class, so it returns whichever
     * service instance that helper currently holds.
     */
    public static BluetoothLeService getInstance() {
        return BluetoothHelper.getInstance().getService();
    }

    /**
     * 停止重连任务
     */
    private void stopReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator.vibrate reads the array as a start delay followed by alternating on and off
        // times: wait 500 ms, buzz 200 ms, pause 500 ms, buzz 1 ms. The -1 repeat index plays it
        // once.
        long[] pattern = {500, 200, 500, 1};
        vibrator.vibrate(pattern, -1);  // 不重复
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is set before the timer starts. The first timer run, two seconds later,
        // calls isDeviceConnected and connect through bleManager.
        binder = new LocalBinder();
        bleManager = BleManager.getInstance(this);
        updateReconnectTimer(true, this);
        bleManager.setConnectionListener(this);
    }

    @Override
    public void onDestroy() {
        // Stops the timer so its background thread no longer calls connect after the service is
        // gone.
        updateReconnectTimer(false, this);
        super.onDestroy();
    }

    /**
     * 设置数据回调
     *
     * @param dataListener
     */
    public void setDataListener(GattCallbacks.DataListener dataListener) {
        // The data listener goes into BleManager's scan listener slot and is dropped without
        // notice when BleManager has no adapter.
        if (bleManager.getAdapter() != null) {
            bleManager.setScanListener(dataListener);
        }
    }

    /**
     * 添加设备到连接队列
     */
    public boolean connect(String address) {
        // Like the other forwarding methods, this returns false when bleManager is null and
        // otherwise passes BleManager's own result through unchanged.
        if (bleManager != null) {
            return bleManager.connectDevice(address);
        }
        return false;
    }

    public boolean writeToDevice(String address, byte[] data, CommandCallback callback) {
        if (bleManager != null) {
            return bleManager.sendToDevice(address, data, callback);
        }

        return false;
    }

    public boolean writeCommands(List<DataBuffer> buffers, CommandCallback callback) {
        if (bleManager != null) {
            return bleManager.sendToAll(buffers, callback);
        }
        return false;
    }

    public boolean writeCommandPairs(List<DataBuffer> cmd1List,
                                     List<DataBuffer> cmd2List,
                                     CommandCallback callback) {
        if (bleManager != null) {
            return bleManager.sendToPair(cmd1List, cmd2List, callback);
        }
        return false;
    }

    public boolean writeBytes(byte[] data) {
        if (bleManager != null) {
            return bleManager.writeBytesAll(data);
        }
        return false;
    }

    public boolean writeBytesWithCallback(byte[] data, CommandCallback callback) {
        if (bleManager != null) {
            return bleManager.sendBytesAll(data, callback);
        }
        return false;
    }

    public boolean writeChunks(byte[][] chunks, CommandCallback callback) {
        if (bleManager != null) {
            return bleManager.sendChunks(chunks, callback);
        }
        return false;
    }

    public int getBluetoothState() {
        return bleManager.getBluetoothState();
    }

    public void disconnect(String address) {
        if (bleManager != null) {
            bleManager.disconnectDevice(address, false);
        }
    }

    public boolean writeNoResponse(byte[] data, CommandCallback callback) {
        if (bleManager != null) {
            return bleManager.broadcastBytes(data, callback);
        }
        return false;
    }

    public boolean startScan() {
        if (bleManager != null) {
            return bleManager.startScan();
        }
        return false;
    }

    public void setMode(String mode) {
        bleManager.setMode(mode);
    }

    public boolean stopScan() {
        if (bleManager != null) {
            return bleManager.stopScan();
        }
        return false;
    }

    public boolean isScanning() {
        if (bleManager != null) {
            return bleManager.isDiscovering();
        }
        return false;
    }

    public boolean enableNotify(String address) {
        if (bleManager != null) {
            return bleManager.enableNotifyByAddress(address);
        }
        return false;
    }

    public boolean disconnectAll() {
        // The timer is stopped first; otherwise its next tick would reconnect the saved devices
        // again. Once the saved list is cleared it starts again, for devices connected later.
        updateReconnectTimer(false, this);
        if (bleManager != null) {
            // The timer is restarted only when bleManager exists; otherwise it stays stopped and
            // false is returned.
            boolean result = bleManager.disconnectAll();
            updateReconnectTimer(true, this);
            return result;
        }
        return false;
    }

    public int getPowerState() {
        return bleManager.getPowerState();
    }

    public void stopQueue() {
        if (bleManager != null) {
            bleManager.stopQueue();
        }
    }

    /**
     * 广播设备事件
     */
    private void broadcastDeviceEvent(String action, String name, String address) {
        // Receivers must read the extras under the keys "deviceName" and "deviceAddres", spelled
        // exactly as here.
        Intent intent = new Intent(action);
        intent.putExtra("deviceName", name);
        intent.putExtra("deviceAddres", address);
        sendBroadcast(intent);
    }

    /**
     * 检查是否有任何设备连接
     */
    public boolean isAnyDeviceConnected(Context context) {
        // Only devices saved in DeviceStore are checked, so a connected device that was never
        // saved does not count. Returns true at the first connected one.
        List<DeviceInfo> devices = getSavedDevices(context);
        if (devices == null) {
            return false;
        }

        if (devices.size() <= 0) {
            return false;
        }

        for (DeviceInfo device : devices) {
            if (isDeviceConnected(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取已保存的设备列表
     */
    public List<DeviceInfo> getSavedDevices(Context context) {
        return DeviceStore.loadDevices(context);
    }

    /**
     * 检查特定设备是否连接
     */
    public boolean isDeviceConnected(String deviceAddress) {
        if (bleManager != null) {
            return bleManager.isAddressConnected(deviceAddress);
        }
        return false;
    }

    /**
     * 获取连接设备数量
     */
    public int getConnectedCount(Context context) {
        List<DeviceInfo> devices = getSavedDevices(context);
        // Counts saved devices that BleManager reports connected: with three saved addresses of
        // which two are connected, the result is 2. A null or empty saved list gives 0.
        if (devices == null || devices.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < devices.size(); i++) {
            if (isDeviceConnected(devices.get(i).getAddress())) {
                count++;
            }
        }
        return count;
    }

    private void updateReconnectTimer(boolean isStart, Context context) {
        if (isStart) {
            startReconnectTimer(context);
        } else {
            stopReconnectTimer();
        }
    }

    /**
     * Any running timer is cancelled first, which also nulls the task, so the checks below build a
     * new Timer and TimerTask and repeated starts never leave two timers running.
     */
    private void startReconnectTimer(final Context context) {
        if (reconnectTimer != null) {
            stopReconnectTimer();
        }
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
        }
        if (reconnectTask == null) {
            reconnectTask = new TimerTask() {
                @Override
                public void run() {
                    // The saved list is reloaded on every run, so devices saved or removed since
                    // the last run take effect on the next one.
                    List<DeviceInfo> devices = getSavedDevices(context);
                    if (devices == null || devices.size() <= 0) {
                        return;
                    }

                    for (DeviceInfo info : devices) {
                        if (info == null) {
                            continue;
                        }
                        String address = info.getAddress();
                        if (address.equals("")) {
                            continue;
                        }
                        if (!isDeviceConnected(address)) {
                            Log.d(logTag, "重连" + "  =========  " + address + "  =========  " + isDeviceConnected(address));
                            // The loop stops after the first connect call that BleManager accepts,
                            // so at most one new connection is requested per run. With saved A, B
                            // and C, where A is connected and B's request returns true, C waits
                            // for the next run five seconds later.
                            boolean result = connect(address);
                            if (result) {
                                break;
                            }
                        }
                    }
                }
            };
        }
        if (reconnectTimer != null && reconnectTask != null) {
            // The first run comes 2000 ms after scheduling, then one every 5000 ms, on the Timer's
            // own background thread.
            reconnectTimer.schedule(reconnectTask, 2000, 5000);
        }
    }

    /**
     * Maps BleManager's state codes. 1 reads the LED size from the device name and broadcasts
     * ACTION_GATT_CONNECTED, 2 broadcasts ACTION_GATT_DISCONNECTED, 3 is handled in full inside
     * its case, and any other code is ignored.
     */
    @Override
    public void onConnectionStateChange(int state, final BluetoothDevice device) {
        String actionName;
        switch (state) {
            case 1:
                LedSizeConfig.setSizeFromCode(BluetoothLeService.this, device.getName());
                actionName = ACTION_GATT_CONNECTED;
                break;
            case 2:
                actionName = ACTION_GATT_DISCONNECTED;
                break;
            case 3:
                // This case broadcasts on its own and returns, so the shared broadcast at the end
                // is not reached for it.
                broadcastDeviceEvent(ACTION_GATT_SERVICES_DISCOVERED, device.getName(), device.getAddress());
                vibrate();
                try {
                    // Blocks the thread that delivered the callback for 500 ms before the initial
                    // command is sent. If the sleep is interrupted, the command is skipped, since
                    // the write follows the sleep in the same try. The callback ignores every
                    // outcome.
                    Thread.sleep(500);
                    // 发送初始命令
                    writeToDevice(device.getAddress(), "SW:ON".getBytes(), new CommandCallback() {
                        @Override
                        public void onValue(String address, int result) {
                        }

                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            default:
                return;
        }

        broadcastDeviceEvent(actionName, device.getName(), device.getAddress());
    }

}
