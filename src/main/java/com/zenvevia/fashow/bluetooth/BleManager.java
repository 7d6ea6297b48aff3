/*
 * A singleton BLE client that scans for devices, opens GATT links, checks each linked device's
 * services, turns on its notifications, and passes batches of characteristic writes to a
 * CommandSender. connectDevice calls connectGatt with this object as the callback and stores the
 * handle in gattList. onConnectionStateChange reports 1 and starts service discovery.
 * onServicesDiscovered either disconnects the device or starts enableNotifications, which saves
 * the device through DeviceStore and reports 3 once the two required subscriptions succeed. The
 * send methods build one CommandItem per connected handle from gattList, and listeners installed
 * through the setters receive scan, notify, read, write and connection events.
 */
package com.zenvevia.fashow.bluetooth;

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
import android.util.Log;

import com.zenvevia.fashow.bluetooth.GattCallbacks.ConnectionStateListener;
import com.zenvevia.fashow.bluetooth.GattCallbacks.CharacteristicChangedListener;
import com.zenvevia.fashow.bluetooth.GattCallbacks.CharacteristicReadListener;
import com.zenvevia.fashow.bluetooth.GattCallbacks.DataListener;
import com.zenvevia.fashow.bluetooth.GattCallbacks.CharacteristicWriteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One object receives the GATT events of every connection and the LE scan results, so each
 * callback tells devices apart only by its gatt or device argument.
 */
public class BleManager extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback
{

    /**
     * These are static and filled lazily by initAdapter. If the Bluetooth system service is
     * unavailable they stay null, and most public methods then return false or do nothing.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothManager bluetoothManager;
    private static BleManager instance = null;


    /**
     * Handles returned by connectGatt, in the order they were added. sendToPair relies on that
     * order (index 0 gets left data, index 1 gets right), and connectDevice enforces
     * maxConnections against its size. The constructor makes it a CopyOnWriteArrayList, so loops
     * that disconnect or remove entries while iterating work on a snapshot and do not throw.
     */
    private List<BluetoothGatt> gattList = null;
    private CommandSender commandQueue;
    /**
     * connectDevice refuses a new link once gattList holds this many handles.
     */
    private int maxConnections = 2;
    private Context context;
    private CharacteristicChangedListener notifyListener;
    private ConnectionStateListener connectionListener;
    private CharacteristicWriteListener writeListener;
    private CharacteristicReadListener readListener;
    private DataListener scanListener;

    /**
     * Only the context passed on the first call is kept. Later calls return the same object and
     * ignore their argument.
     */
    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    /**
     * An interrupt is printed and swallowed, so the caller continues as if the full delay had
     * passed.
     */
    private void sleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a non-null gatt, the handle is closed at once, but each matching entry leaves the list
     * only about 250 ms later on a separate thread. For that window the closed handle still counts
     * in gattList.size(). With null, every handle is closed and the list is cleared synchronously.
     * An empty list returns before anything is closed, including a non-null gatt.
     */
    private synchronized void removeGatt(final BluetoothGatt gatt) {
        if (gattList.isEmpty()) {
            return;
        }
        if (gatt != null) {
            for (final BluetoothGatt gt : gattList) {
                if (gt.equals(gatt)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sleep(250);
                            // This locks the list object, not the BleManager monitor held by
                            // removeGatt, so the delayed removal does not wait for other
                            // synchronized methods on this class.
                            synchronized (gattList) {
                                gattList.remove(gatt);
                            }
                        }
                    }).start();

                }
            }
            gatt.close();
        } else {
            for (BluetoothGatt gt : gattList) {
                gt.close();
            }
            gattList.clear();
        }
    }

    /**
     * Matching uses equals against each stored handle. An empty list therefore always yields true,
     * and connectDevice uses this to avoid adding the same handle twice.
     */
    private boolean isGattNew(BluetoothGatt gatt) {
        if (!gattList.isEmpty()) {
            for (BluetoothGatt gt : gattList) {
                if (gt.equals(gatt)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on its own thread so that the 500 ms pauses before each descriptor write do not block
     * the GATT callback that called it. FFC1, FFC2 and FFE7 get type 1 (notification) and FEC8
     * gets type 0 (indication). Each result only says whether the descriptor write was started.
     */
    private void enableNotifications(final BluetoothGatt gatt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(500);
                boolean ffc1Set = setCharacteristicNotify(gatt, GattUuids.f000ffc0Uuid, GattUuids.f000ffc1Uuid, 1);
                Log.d("BlutoothLE", "FFC1 设置通知：" + ffc1Set);
                sleep(500);
                boolean ffc2Set = setCharacteristicNotify(gatt, GattUuids.f000ffc0Uuid, GattUuids.f000ffc2Uuid, 1);
                Log.d("BlutoothLE", "FFC2 设置通知：" + ffc2Set);
                sleep(500);
                boolean fec8Set = setCharacteristicNotify(gatt, GattUuids.fec0ServiceUuid, GattUuids.fec8CharUuid, 0);
                Log.d("BlutoothLE", "FFC8 设置通知：" + fec8Set);
                sleep(500);
                boolean ffe7Set = setCharacteristicNotify(gatt, GattUuids.ffe0ServiceUuid, GattUuids.ffe7CharUuid, 1);
                Log.d("BlutoothLE", "FFE7 设置通知：" + ffe7Set);
                // Only FEC8 and FFE7 decide the outcome; FFC1 and FFC2 failures are just logged.
                // This matches hasRequiredServices, which does not require the f000ffc0
                // characteristics.
                if(fec8Set && ffe7Set){
                    DeviceStore.saveDevice(context, gatt.getDevice().getName(), gatt.getDevice().getAddress());
                    if (connectionListener != null) {
                        connectionListener.onConnectionStateChange(3, gatt.getDevice());
                    }
                }else {
                    // force is true here, so the device's record in DeviceStore is kept while the
                    // link is dropped.
                    disconnectGatt(gatt, true);
                }
            }
        }).start();

    }

    /**
     * Collects the characteristic UUID strings of the ffe0, f000ffc0 and fec0 services and skips
     * services with no characteristics. It returns true only if ffe6, ffe7, fec7 and fec8 all
     * appear. UUID.toString gives lowercase hyphenated text, so the GattUuids constants must match
     * in exactly that form.
     */
    private boolean hasRequiredServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.isEmpty()) {
            return false;
        }
        List<String> requiredUuids = new ArrayList<>();
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics == null || characteristics.isEmpty()) {
                continue;
            }

            if (service.getUuid().toString().trim().equals(GattUuids.ffe0ServiceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    requiredUuids.add(characteristic.getUuid().toString().trim());
                }
            }

            if (service.getUuid().toString().trim().equals(GattUuids.f000ffc0Uuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    requiredUuids.add(characteristic.getUuid().toString().trim());
                }
            }

            if (service.getUuid().toString().trim().equals(GattUuids.fec0ServiceUuid)) {
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    requiredUuids.add(characteristic.getUuid().toString().trim());
                }
            }
        }
        return requiredUuids.contains(GattUuids.ffe6CharUuid) &&
                requiredUuids.contains(GattUuids.ffe7CharUuid) &&
                requiredUuids.contains(GattUuids.fec7CharUuid) &&
                requiredUuids.contains(GattUuids.fec8CharUuid);

    }

    /**
     * Needs services already discovered, because getServices lists only discovered services. It
     * returns null for a null gatt or an empty service list. It also returns null as soon as a
     * matching service has no characteristics, even if a later service has the same UUID. When
     * several characteristics match, the last one wins.
     */
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        if (gatt != null) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices.size() <= 0) {
                return null;
            }

            for (BluetoothGattService gattService : gattServices) {
                String serviceUuid = gattService.getUuid().toString().trim();
                if (serviceUuid.equals(serviceUUID)) {//如何找到了该服务

                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    if (gattCharacteristics.size() <= 0) {
                        return null;
                    }

                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        String charUUID = characteristic.getUuid().toString().trim();
                        if (charUUID.equals(characteristicUUID)) {
                            gattCharacteristic = characteristic;
                        }
                    }
                }

            }
        }
        return gattCharacteristic;
    }

    /**
     * Safe to call repeatedly: each static field is fetched only while it is still null. The
     * constructor depends on context already being set before this runs.
     */
    public void initAdapter() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

    }

    /**
     * force false also deletes the stored device record (as after a failed service check); force
     * true keeps it. The handle is closed through removeGatt right after disconnect is requested.
     */
    public void disconnectGatt(BluetoothGatt gatt, boolean force) {

        if (gatt == null) {
            Log.w("BlutoothLE", "disconnect gatt == null");
            return;
        }

        if (!force) {
            DeviceStore.removeDevice(context, gatt.getDevice().getAddress());
        }

        gatt.disconnect();
        removeGatt(gatt);
    }



    /*=============================订阅接口====================================================*/


    public void setConnectionListener(ConnectionStateListener l) {
        connectionListener = l;
    }

    public void setNotifyListener(CharacteristicChangedListener l) {
        notifyListener = l;
    }

    public void setReadListener(CharacteristicReadListener l) {
        readListener = l;
    }

    public void setWriteListener(CharacteristicWriteListener l) {
        writeListener = l;
    }

    public void setScanListener(DataListener l) {
        scanListener = l;
    }

    /**
     * Uses endsWith, so any suffix selects devices. For example, "AA:BB" matches
     * "11:22:33:44:AA:BB". Every matching handle is disconnected. An empty mac is rejected, and a
     * null mac would throw at equals.
     */
    public void disconnectDevice(String mac, boolean force) {
        if (bluetoothAdapter == null || gattList.isEmpty() || mac.equals("")) {
            Log.w("BlutoothLE", "BluetoothAdapter not initialized");
            return;
        }
        for (BluetoothGatt gatt : gattList) {
            if (gatt.getDevice().getAddress().endsWith(mac)) {
                disconnectGatt(gatt, force);
            }
        }
    }

    /**
     * 判断设备连接状态
     *
     * @return true or false
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        boolean connected;
        if (bluetoothManager == null && bluetoothAdapter == null || device == null) {
            connected = false;
        } else {
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            // CONNECTING also counts as connected, so the send methods queue tasks for links still
            // being set up. The state comes from BluetoothManager, not from gattList.
            if (connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING) {
                connected = true;
            } else {
                connected = false;
            }
        }
        return connected;
    }

    /**
     * Checks only the system's link state, so a handle whose notifications are not yet enabled
     * still passes.
     */
    public boolean isGattConnected(BluetoothGatt gatt) {
        boolean connected;
        if (bluetoothManager == null && bluetoothAdapter == null || gatt == null) {
            connected = false;
        } else {
            connected = isDeviceConnected(gatt.getDevice());
        }
        return connected;
    }

    /**
     * Finds the characteristic, enables local notification delivery, then writes the client
     * configuration descriptor whose value depends on type. Any failing step returns false.
     * setCharacteristicNotification(true) is called even for type 2. A type outside 0 to 2 writes
     * the descriptor with whatever value it already holds.
     */
    public boolean setCharacteristicNotify(BluetoothGatt bluetoothGatt, String serviceUUID, String characteristicUUID,
                                           int type) {
        boolean commandQueued = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = null;
        characteristic = findCharacteristic(bluetoothGatt, serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }

        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(GattUuids.clientConfigUuid));
        if (descriptor == null) {
            return false;
        }

        // 0: indication, 1: notification, 2: disable
        switch (type) {
            case 0:
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                break;
            case 1:
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                break;
            case 2:
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                break;
        }

        // True means the write request was accepted for sending. The device's answer arrives later
        // through a GATT callback, not here.
        commandQueued = bluetoothGatt.writeDescriptor(descriptor);
        return commandQueued;
    }

    /**
     * 与设备建立连接
     *
     * @param address 设备地址
     * @return true or false
     */
    public boolean connectDevice(String address) {
        String notices = "";
        BluetoothDevice device;

        if (bluetoothAdapter == null || address == null || address.equals("")) {
            notices = "BluetoothAdapter not initialized or unspecified address.";
            Log.w("BlutoothLE", notices);
            return false;
        }

        if (isAddressConnected(address)) {
            return true;
        }

        disconnectDevice(address, true);

        // At or above the limit the call is refused. Entries at index maxConnections or later are
        // disconnected with their stored record removed. With exactly two entries nothing is
        // disconnected; with three, only the third is.
        if (gattList.size() >= maxConnections) {
            for (int i = 0; i < gattList.size(); i++) {
                if (i >= maxConnections) {
                    disconnectGatt(gattList.get(i), false);
                }
            }
            return false;
        }

        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            notices = "Device not found.  Unable to connect.";
            Log.w("BlutoothLE", notices);
            return false;
        }
        // autoConnect false makes a direct attempt, and this object receives the callbacks. A null
        // handle clears any stored record for the address, yet the method still returns true.
        BluetoothGatt gatt = device.connectGatt(context, false, this);
        if(gatt != null){
            if (isGattNew(gatt)) {
                gattList.add(gatt);
            }
        }else {
            disconnectDevice(address, false);
        }
        return true;
    }

    /**
     * 发送数据到指定设备
     *
     * @param device  目标地址
     * @param data    数据
     * @param resultCallback 结果
     * @return true or false
     */
    public boolean sendToDevice(String device, byte[] data, CommandCallback resultCallback) {
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null) {
            return false;
        }

        if (data.length <= 0) {
            return false;
        }

        List<CommandItem> gatttasks = new ArrayList<>();
        for (int i = 0; i < gattList.size(); i++) {
            BluetoothGatt gatt = gattList.get(i);
            if (isGattConnected(gatt)) {
                if (gatt.getDevice().getAddress().equals(device)) {
                    GattRequest gattRequest = new GattRequest();
                    gattRequest.setServiceUuid(GattUuids.ffe0ServiceUuid);
                    gattRequest.setCharacteristicUuid(GattUuids.ffe6CharUuid);
                    gattRequest.setValue(data);
                    gattRequest.setDeviceAddress(CommandSender.TYPE_WRITE);
                    gattRequest.setType(2);

                    CommandItem task = new CommandItem();
                    task.setGatt(gatt);
                    task.setCommand(gattRequest);
                    gatttasks.add(task);
                }
            }
        }
        return commandQueue.start(gatttasks, gattList, resultCallback);
    }

    /**
     * 发送数据到所有设备
     *
     * @param dataBuffers    数据
     * @param resultCallback 结果
     * @return true or false
     */
    public boolean sendToAll(List<DataBuffer> dataBuffers, CommandCallback resultCallback) {
        if (bluetoothAdapter == null || gattList.isEmpty() || dataBuffers == null) {
            return false;
        }
        if (dataBuffers.size() <= 0) {
            return false;
        }
        List<CommandItem> gatttasks = new ArrayList<>();
        for (int j = 0; j < dataBuffers.size(); j ++){
            for (int i = 0; i < gattList.size(); i++) {
                BluetoothGatt gatt = gattList.get(i);
                if (isGattConnected(gatt)) {
                    GattRequest gattRequest = new GattRequest();
                    gattRequest.setServiceUuid(GattUuids.fec0ServiceUuid);
                    gattRequest.setCharacteristicUuid(GattUuids.fec7CharUuid);
                    gattRequest.setValue(dataBuffers.get(j).getData());
                    gattRequest.setDeviceAddress(CommandSender.TYPE_WRITE);
                    gattRequest.setType(2);
                    CommandItem task = new CommandItem();
                    task.setGatt(gatt);
                    task.setCommand(gattRequest);
                    gatttasks.add(task);

                }
            }
        }

        return commandQueue.start(gatttasks, gattList, resultCallback);
    }
    /**
     * The value depends on the handle's position in gattList, not its position among connected
     * handles. Index 0 gets left and index 1 gets right; a handle at index 2 or later gets a
     * request with the null default value. The loop runs left.size() times, so right must be at
     * least as long as left whenever index 1 is connected.
     */
    public boolean sendToPair(List<DataBuffer> left, List<DataBuffer> right, CommandCallback resultCallback) {
        if (bluetoothAdapter == null || gattList.isEmpty() || left == null || right == null || left.isEmpty() || right.isEmpty()) {
            return false;
        }


        List<CommandItem> gatttasks = new ArrayList<>();
        for (int j = 0; j < left.size(); j ++){
            for (int i = 0; i < gattList.size(); i++) {
                BluetoothGatt gatt = gattList.get(i);
                if (isGattConnected(gatt)) {
                    GattRequest gattRequest = new GattRequest();
                    gattRequest.setServiceUuid(GattUuids.fec0ServiceUuid);
                    gattRequest.setCharacteristicUuid(GattUuids.fec7CharUuid);
                    gattRequest.setDeviceAddress(CommandSender.TYPE_WRITE);
                    gattRequest.setType(2);
                    if(i == 0){
                        gattRequest.setValue(left.get(j).getData());
                    }else if (i == 1) {
                        gattRequest.setValue(right.get(j).getData());
                    }
                    CommandItem task = new CommandItem();
                    task.setGatt(gatt);
                    task.setCommand(gattRequest);
                    gatttasks.add(task);

                }
            }
        }
        return commandQueue.start(gatttasks, gattList, resultCallback);
    }

    /**
     * 广播
     *
     * @param data 内容
     * @return true or false
     */
    public boolean writeBytesAll(byte[] data) {
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null) {
            return false;
        }

        if (data.length <= 0) {
            return false;
        }

        GattRequest r = new GattRequest();
        r.setServiceUuid(GattUuids.fec0ServiceUuid);
        r.setCharacteristicUuid(GattUuids.fec7CharUuid);
        r.setValue(data);
        r.setDeviceAddress(CommandSender.TYPE_WRITE);
        r.setType(1);
        commandQueue.sendAll(r, gattList);
        return true;
    }

    /**
     * @param data 内容
     * @return true or false
     */
    public boolean sendBytesAll(byte[] data, CommandCallback resultCallback) {
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null) {
            return false;
        }

        if (data.length <= 0) {
            return false;
        }
        List<CommandItem> gatttasks = new ArrayList<>();
        for (int i = 0; i < gattList.size(); i++) {
            BluetoothGatt gatt = gattList.get(i);
            if (isGattConnected(gatt)) {

                GattRequest gattRequest = new GattRequest();
                gattRequest.setServiceUuid(GattUuids.ffe0ServiceUuid);
                gattRequest.setCharacteristicUuid(GattUuids.ffe6CharUuid);
                gattRequest.setValue(data);
                gattRequest.setDeviceAddress(CommandSender.TYPE_WRITE);
                gattRequest.setType(2);

                CommandItem task = new CommandItem();
                task.setGatt(gatt);
                task.setCommand(gattRequest);
                gatttasks.add(task);
            }
        }
        return commandQueue.start(gatttasks, gattList, resultCallback);
    }

    /**
     * Uses the same buffer-then-handle order as sendToAll, but takes raw arrays. Each chunk
     * becomes one task per connected handle on fec7.
     */
    public boolean sendChunks(byte[][] chunks, CommandCallback resultCallback) {
        if (bluetoothAdapter == null || gattList.isEmpty() || chunks == null) {
            return false;
        }
        if (chunks.length <= 0) {
            return false;
        }

        List<CommandItem> gatttasks = new ArrayList<>();
        for (int j = 0; j < chunks.length; j++) {
            for (int i = 0; i < gattList.size(); i++) {
                BluetoothGatt gatt = gattList.get(i);
                if (isGattConnected(gatt)) {

                    GattRequest gattRequest = new GattRequest();
                    gattRequest.setServiceUuid(GattUuids.fec0ServiceUuid);
                    gattRequest.setCharacteristicUuid(GattUuids.fec7CharUuid);
                    gattRequest.setValue(chunks[j]);
                    gattRequest.setDeviceAddress(CommandSender.TYPE_WRITE);
                    gattRequest.setType(2);

                    CommandItem task = new CommandItem();
                    task.setGatt(gatt);
                    task.setCommand(gattRequest);
                    gatttasks.add(task);
                }
            }
        }
        return commandQueue.start(gatttasks, gattList, resultCallback);
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

    /**
     * 判断地址是否连接
     *
     * @param address 连接地址
     * @return true or false
     */
    public boolean isAddressConnected(String address) {
        boolean connected;
        if (bluetoothManager == null && bluetoothAdapter == null || address.equals("")) {
            connected = false;
        } else {
            BluetoothDevice device = null;
            device = bluetoothAdapter.getRemoteDevice(address);
            connected = isDeviceConnected(device);
        }
        return connected;
    }

    /**
     * 广播
     *
     * @param data 内容
     * @return true or false
     */
    public boolean broadcastBytes(byte[] data, CommandCallback resultCallback) {
        if (bluetoothAdapter == null || gattList.isEmpty() || data == null) {
            return false;
        }

        if (data.length <= 0) {
            return false;
        }
        List<CommandItem> gatttasks = new ArrayList<>();
        for (int i = 0; i < gattList.size(); i++) {
            BluetoothGatt gatt = gattList.get(i);
            if (isGattConnected(gatt)) {

                GattRequest r = new GattRequest();
                r.setServiceUuid(GattUuids.fec0ServiceUuid);
                r.setCharacteristicUuid(GattUuids.fec7CharUuid);
                r.setValue(data);
                r.setDeviceAddress(CommandSender.TYPE_WRITE);
                r.setType(2);

                CommandItem task = new CommandItem();
                task.setGatt(gatt);
                task.setCommand(r);
                gatttasks.add(task);
            }
        }
        return commandQueue.start(gatttasks, gattList, resultCallback);
    }

    // 0: unsupported, 1: off, 2: on
    public int getBluetoothState() {
        if (bluetoothAdapter == null) {
            return 0;
        }

        if (bluetoothAdapter.isEnabled()) {
            return 2;
        }
        return 1;
    }

    public void setMode(String mode) {
        commandQueue.setMode(mode);
    }

    /**
     * Uses the older startLeScan API with this object as the callback, so every advertisement goes
     * to onLeScan unfiltered. It returns true whenever an adapter exists, without checking whether
     * the scan actually started.
     */
    public synchronized boolean startScan() {
        if (bluetoothAdapter == null) {
            return false;
        }

        bluetoothAdapter.startLeScan(this);
        return true;
    }

    /**
     * Only the first handle whose address matches exactly is handed to commandQueue.enableNotify.
     * This path is separate from enableNotifications after service discovery and does not touch
     * DeviceStore.
     */
    public boolean enableNotifyByAddress(String address) {
        if(gattList.isEmpty()) {
            return false;
        }else {
            for (BluetoothGatt gatt : gattList) {
                if (gatt.getDevice().getAddress().equals(address)) {
                    commandQueue.enableNotify(gatt);
                    return true;
                }
            }
        }

        return false;
    }

    public boolean stopScan() {
        if (bluetoothAdapter == null) {
            return false;
        }

        bluetoothAdapter.stopLeScan(this);
        return true;
    }

    public boolean isDiscovering() {
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isDiscovering();
    }

    /**
     * 断开所有连接
     *
     * @return true or false
     */
    public boolean disconnectAll() {
        if (bluetoothAdapter == null || gattList.isEmpty()) {
            Log.w("BlutoothLE", "BluetoothAdapter not initialized");
            return false;
        }

        for (BluetoothGatt gatt : gattList) {
            if (gatt != null) {
                gatt.disconnect();
            }
        }

        closeAllGatts();
        DeviceStore.clearDevices(context);
        return true;
    }

    /**
     * 清除所有Gatt
     */
    public void closeAllGatts() {
        if (gattList.isEmpty()) {
            return;
        }
        removeGatt(null);
    }

    public int getPowerState() {
        return commandQueue.getState();
    }

    public void stopQueue() {
        if (commandQueue != null) {
            commandQueue.stop();
        }
    }

    /**
     * The order matters. gattList must exist before CommandSender receives this object, and
     * context must be set before initAdapter reads it. gattList is always null at this point, so a
     * new CopyOnWriteArrayList is always created.
     */
    public BleManager(Context context) {
        this.context = context;
        gattList = gattList == null ? new CopyOnWriteArrayList<BluetoothGatt>() : gattList;
        initAdapter();
        commandQueue = new CommandSender(this, context);
    }

    /*==========================回调接口==================================*/

    /*
     * 设备通知回调
     * */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        if (notifyListener != null) {
            notifyListener.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * 读设备数据回调
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (readListener != null) {
                readListener.onCharacteristicRead(gatt, characteristic);
            }
        }
    }

    /**
     * 写设备数据回调
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (writeListener != null) {
                writeListener.onCharacteristicWrite(gatt, characteristic);
            }

        }
    }

    /**
     * An event with a non-success status (a failed or dropped link) closes the handle and drops
     * it from gattList; nothing is reported. Reported states are 1 for connected, 2 for
     * disconnected, and 3 once notifications are set up.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {

        // Any other newState, such as connecting, is ignored.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            removeGatt(gatt);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            if (connectionListener != null) {
                connectionListener.onConnectionStateChange(1, gatt.getDevice());
            }
            // The result arrives in onServicesDiscovered, which continues the setup chain.
            gatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            removeGatt(gatt);
            if (connectionListener != null) {
                connectionListener.onConnectionStateChange(2, gatt.getDevice());
            }
        }
    }

    /**
     * 扫描回调
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        if (scanListener != null) {
            scanListener.onDataReceived(device, rssi, scanRecord);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (hasRequiredServices(gatt)) {
                enableNotifications(gatt);
            } else {
                disconnectGatt(gatt, false);
            }
        } else if (gatt.getDevice().getUuids() == null) {
            disconnectGatt(gatt, false);
        }
    }
}
