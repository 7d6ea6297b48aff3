/*
 * start takes a command list, the callback and the device connections. It records the last item's
 * device address, makes a fresh receive holder for each connection, then sends item 0. Each
 * matching write completion in onCharacteristicWrite advances index and calls sendAt, which
 * finishes with onFinished or onFailed and clears the queue. index, commands, callback and
 * gattBuffers are shared between the send path and the GATT callbacks. Notifications are routed by
 * characteristic: ffc1/ffc2 to the firmware updater, fec8 to reassembly, and ffe7 reports to the
 * state and mode fields and callback values.
 */
package com.zenvevia.fashow.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.zenvevia.fashow.bluetooth.firmware2.FirmwareUpdater;
import com.zenvevia.fashow.ui.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command queue one item at a time. The next item goes out only after the write of the
 * current one completes with its exact bytes. Also reassembles fec8 data and parses ffe7 status text.
 */
public class CommandSender
    implements GattCallbacks.CharacteristicChangedListener, GattCallbacks.CharacteristicReadListener, GattCallbacks.CharacteristicWriteListener {

  /**
   * sendCommand compares request.getDeviceAddress() with these two tags to choose a write or a
   * read; a request matching neither sends nothing and still counts as success.
   */
  public static String TYPE_WRITE = "Command_Type_write";
  public static String TYPE_READ = "Command_Type_read";
  private static String POLICY_NAME = "CommandPolicy";
  // header定义
  private byte[] header = { 'L', 'K', 'B', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      'U' };
  /**
   * L, K and T mark the head chunk of fec8 reassembly in onDataReceived.
   */
  private byte tagL = 'L';
  private byte tagK = 'K';
  private byte tagB = 'B';
  private byte tagT = 'T';
  // 发送设备
  private String deviceAddress = "";
  private BleManager connector;

  private FirmwareUpdater firmwareUpdater;
  /**
   * Held by reference from start, so clearQueue later empties the caller's own list.
   */
  private List<CommandItem> commands;
  // 回调
  private CommandCallback callback;
  // 间隔设置
  private long lastSendTime = 0, sendInterval = 50, longDelay = 100, shortDelay = 10;
  private boolean waiting = false;
  private int attempts = 0;
  // 当前索引
  private int index = 0;
  private Context context;
  // 接收数据buffer
  private List<GattHolder> gattBuffers = null;
  // 开关状态,默认为开
  private int state = 1;
  // 设备当前模式
  private String mode = "WM:PT";
  private Handler handler;
  private Runnable timeoutTask;

  /**
   * With a null connector no listeners are registered, and sendCommand then always fails.
   */
  public CommandSender(BleManager connector, Context context) {
    this.connector = connector;
    this.context = context;
    handler = new Handler();
    if (connector != null) {
      // 监听ffc1 noty
      connector.setNotifyListener(this);
      // 监听ffc1写入状态
      connector.setWriteListener(this);
      //ffe7读监听
      connector.setReadListener(this);
    }
    firmwareUpdater = FirmwareUpdater.getInstance();
  }

  /**
   * An in-range index sends that item, and a failed send clears the queue and reports onFailed. An
   * index past the last item reports onFinished. A negative index clears and reports onFailed.
   */
  private void sendAt(int nextIndex) {
    // An empty list, e.g. one already emptied by a clear thread, returns without calling the
    // callback.
    if (commands.isEmpty()) {
      return;
    }
    if (nextIndex >= 0 && nextIndex < commands.size()) {
      if (!sendItem(commands.get(nextIndex))) {
        clearQueue();
        if (null != callback) {
          callback.onFailed();
        }
      }
      return;
    }
    // Reached only for an out-of-range index: any index ≥ size finishes, e.g. size 5 and index 5;
    // a negative one always fails because size-1 is at least 0.
    if (nextIndex >= commands.size() - 1) {

      clearQueue();
      if (null != callback) {
        callback.onFinished();
      }
      return;
    }

    clearQueue();
    if (null != callback) {
      callback.onFailed();
    }
  }

  private void sleepMillis(long delay) {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * 按20字节分包拼接设备返回的数据
   */
  private void onDataReceived(BluetoothGatt gatt, byte[] bytes) {

    // gattBuffers is null until start runs; data that comes before it is dropped.
    if (gattBuffers == null || gattBuffers.isEmpty()) {
      return;
    }
    for (int i = 0; i < gattBuffers.size(); ++i) {
      GattHolder gattHolder = gattBuffers.get(i);
      if (gatt != gattHolder.getGatt()) {
        continue;
      }
      // The first matching holder that sees a head chunk gets a new buffer, and its chunk counter
      // restarts from 0.
      if (bytes.length >= 6 && bytes[0] == tagL && bytes[1] == tagK && bytes[2] == tagT) {
        // head
        int size = (bytes[4] << 8) & 0xFF00 | (bytes[5] & 0xFF);
        gattHolder.setData(new byte[size]);
        gattHolder.setState(0);
      }
      byte[] data = gattHolder.getData();

      int state    = gattHolder.getState();
      // Before any head chunk arrives the buffer is null, and the method returns without checking
      // for completeness.
      if (data == null) {
        return;
      }
      // Each chunk goes to offset state * 20; a chunk that would overflow the buffer is dropped
      // and the counter does not advance.
      if ((state * 20 + bytes.length) <= data.length) {
        System.arraycopy(bytes, 0, data, state * 20,bytes.length);
        ++state;
        gattHolder.setData(data);
        gattHolder.setState(state);
      }
    }

    if (isComplete(gatt)) {
      if (callback != null) {
        callback.onValue("Text|Animation",1);
      }
    }

  }

  /***
   * 发送
   * @param request
   * @param gatt
   * @return
   */
  private boolean sendCommand(GattRequest request, BluetoothGatt gatt) {
    if (request == null) {
      return false;
    }
    String serviceUuid = request.getServiceUuid();
    String characteristicUuid = request.getCharacteristicUuid();
    // An empty service or characteristic UUID fails the send without any GATT call.
    if (connector == null || gatt == null || serviceUuid.equals("") || characteristicUuid.equals(
        "")) {
      return false;
    }
    BluetoothGattCharacteristic target = connector.findCharacteristic(
        gatt,
        serviceUuid,
        characteristicUuid);
    if (target == null) {
      return false;
    }
    if (request.getDeviceAddress().equals(TYPE_WRITE)) {
      byte[] value = request.getValue();
      if (value == null) {
        return false;
      }
      if (!target.setValue(value)) {
        return false;
      }
      // The write type comes from the request, so each request decides whether it waits for a
      // response.
      target.setWriteType(request.getType());
      if (!gatt.writeCharacteristic(target)) {
        return false;
      }
    } else if (request.getDeviceAddress().equals(TYPE_READ)) {
      if (!gatt.readCharacteristic(target)) {
        return false;
      }
    }
    return true;
  }

  /**
   * 发送前等待
   */
  private boolean sendItem(CommandItem item) {
    if (item == null) {
      return false;
    }
    // 等待时间设置
    long delay = shortDelay;
    int headerSize = header.length;
    // Each item must have a command with a non-null value.
    byte[] value = item.getCommand().getValue();
    if (value.length >= headerSize) {
      byte[] headerBuffer = new byte[headerSize];
      System.arraycopy(value,0,headerBuffer,0,headerSize);
      // Bytes 4 and 5 are zeroed before comparing, so commands that differ only there still match
      // the header and get the 100 ms delay instead of 10 ms.
      headerBuffer[4] = 0;
      headerBuffer[5] = 0;
      if (Arrays.equals(header,headerBuffer)) {
        delay = longDelay;
      }
    }
    // The sleep blocks the calling thread, which is the GATT write callback thread when called
    // through onCharacteristicWrite.
    sleepMillis(delay);
    if (!sendCommand(item.getCommand(), item.getGatt())) {
      return false;
    }
    return true;
  }

  /***
   * 检查接收数据是否完整
   * @param gatt
   * @return
   */
  private boolean isComplete(BluetoothGatt gatt) {
    if (gattBuffers.isEmpty()) {
      return false;
    }
    for (int i = 0; i < gattBuffers.size(); ++i) {
      GattHolder gattHolder = gattBuffers.get(i);
      if (gatt != gattHolder.getGatt()) {
        continue;
      }
      byte[] data = gattHolder.getData();
      int state    = gattHolder.getState();
      if (data == null) {
        return false;
      }
      // Needs every chunk, e.g. 15 for 300 bytes, and at least 53 bytes so that bytes 48 to 52
      // exist.
      if (state >= Math.ceil(data.length / 20.0F) && data.length > 52) {
        // Both counters are big-endian 16-bit values, from bytes 49-50 and 51-52.
        int resendTag = (((data[49] & 0xFF) << 8) | (data[50] & 0xFF));
        int lostCount = ((data[51] & 0xFF) << 8) | (data[52] & 0xFF);
        // On 0xF1, equal counters mean complete, while unequal ones report onFailed and return
        // false. On 0x91 the queue is cleared before onFailed.
        if (data[48] == (byte)0xF1) {
          if (lostCount == resendTag) {
            return true;
          }
          if (callback != null) {
            callback.onFailed();
          }
        } else if (data[48] == (byte)0x91) {
          clearQueue();
          if (callback != null) {
            callback.onFailed();
          }
        }
      }
    }
    return false;
  }

  /**
   * index -1 makes later write completions fail the range check in onCharacteristicWrite. The queue
   * stops advancing at once even though the list empties only after 300 ms.
   */
  private void clearQueue() {
    // The flag is cleared together with the timeout so that nothing pending is left running.
    waiting = false;
    if (timeoutTask != null) {
      handler.removeCallbacks(timeoutTask);
    }
    index = -1;
    // The list of this queue, not whichever list the field holds 300 ms later.
    final List<CommandItem> commands = this.commands;
    // 启动子线程清空
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // 清空队列
        if (commands != null) {
          synchronized (commands) {
            if (commands.isEmpty()) {
              return;
            }
            commands.clear();
          }
        }
      }
    }).start();
  }

  public int getState() {
    return state;
  }

  /**
   * 初始化固件升级通道
   * @param gatt
   */
  public void enableNotify(BluetoothGatt gatt) {
    // Requires a non-null connector; the ffc1 and ffc2 characteristics are looked up under the
    // ffc0 service.
    BluetoothGattCharacteristic notifyChar = connector.findCharacteristic(gatt,
        GattUuids.f000ffc0Uuid,
        GattUuids.f000ffc1Uuid);

    BluetoothGattCharacteristic indicationsChar = connector.findCharacteristic(gatt,
        GattUuids.f000ffc0Uuid,
        GattUuids.f000ffc2Uuid);
    firmwareUpdater.init(context, gatt, null, notifyChar, indicationsChar,GattUuids.f000ffc1Uuid,GattUuids.f000ffc2Uuid);
  }


  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    byte[] charValue = characteristic.getValue();
    // ffc1/ffc2 交给固件升级处理
    if (characteristic.getUuid().toString().equals(GattUuids.f000ffc1Uuid)
        || characteristic.getUuid().toString().equals(GattUuids.f000ffc2Uuid)
    ) {
      firmwareUpdater.handleCharacteristic(characteristic);
    }
    // fec8 接收数据
    else if (characteristic.getUuid().toString().equals(GattUuids.fec8CharUuid)) {
      onDataReceived(gatt, charValue);
    }
    // ffe7 设备状态回报
    else if (characteristic.getUuid().toString().equals(GattUuids.ffe7CharUuid)) {

      //判断是哪个MAC发送的数据
      if(gatt.getDevice().getAddress().equals(deviceAddress)){
        // At least four bytes are needed for the CID prefix below.
        if(charValue.length < 4){
          return;
        }
        byte[] head = { charValue[0], charValue[1],charValue[2] };
        byte[] cidHead = { charValue[0], charValue[1],charValue[2],charValue[3] };
        String type = new String(head);
        // The whole value is compared, so a mode or switch report must match exactly with no extra
        // bytes.
        String typeAll = new String(charValue);
        String cidType = new String(cidHead);

        if (type.equals("BL=")) {
          //亮度
          int value = charValue[3]&0xff;
          // Subtracting 0x30 maps an ASCII digit to its number, e.g. '3' (0x33) becomes 3. Raw
          // values below 0x30 pass unchanged.
          if (value >= 0x30) {
            value = value -0x30;
          }
          if(callback == null){
            return;
          }
          callback.onValue("Brightness",value);
        }
        else if(typeAll.equals("SW:ON")){
          //开关
          state = 1;
          if(callback == null){
            return;
          }
          callback.onValue("ONOFF",state);
        }
        else if(typeAll.equals("SW:OFF")){
          //开关
          state = 0;
          if(callback == null){
            return;
          }
          callback.onValue("ONOFF",state);
        }
        else if(typeAll.equals("WM:FMA")){
          //模式:音乐
          mode = "WM:FMA";

          if(callback == null){
            return;
          }
          callback.onValue("Music",0);
        }
        else if(typeAll.equals("WM:PT")){
          //模式:PT
          mode = "WM:PT";
          if(callback == null){
            return;
          }
          callback.onValue("PT",0);
        }
        else if(typeAll.equals("WM:FPC")){
          //模式:预览
          mode = "WM:FPC";
          if(callback == null){
            return;
          }
          callback.onValue("Preview",0);
        }
        else if(typeAll.equals("WM:FPP")){
          //模式:涂鸦
          mode = "WM:FPP";
          if(callback == null){
            return;
          }
          callback.onValue("Drawing",0);
        }

        else if(cidType.equals("CID=") && charValue.length >= 8){
          //CID
          byte[] headcid = { charValue[4], charValue[5], charValue[6], charValue[7] };
          // The CID is read from bytes 4 to 7 by AppUtils.bytesToInt.
          int cid = AppUtils.bytesToInt(headcid);
          if(callback == null){
            return;
          }
          callback.onValue("CID",cid);
        }

      }
    }



  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
  }

  /**
   * ffc1/ffc2 write completions go to firmware update as status 0. Any other completion acknowledges
   * the current item only if it is on the first item's characteristic and index is in range.
   */
  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    // ffc1/ffc2 交给固件升级处理
    if(characteristic.getUuid().toString().equals(GattUuids.f000ffc1Uuid)
        || characteristic.getUuid().toString().equals(GattUuids.f000ffc2Uuid)) {
      firmwareUpdater.notifyGattStatus(gatt, 0);
    }
    /** 检查通道是否为当前命令的通道，并且写入的数据与当前命令一致 */
    else if (!commands.isEmpty()
        && characteristic.getUuid().toString().equals(commands.get(0).getCommand().getCharacteristicUuid())
        && index >= 0 && index < commands.size()) {

      // Only the first item's characteristic is checked, so every item in the queue is expected to
      // use the same one.
      CommandItem item = commands.get(index);
      byte[] onNotify = characteristic.getValue();
      byte[] wrote = item.getCommand().getValue();
      // A readback that differs from the sent bytes leaves index unchanged, and the queue waits
      // for a matching completion.
      if (Arrays.equals(onNotify, wrote)) {
        waiting = false;
        if (timeoutTask != null) {
          handler.removeCallbacks(timeoutTask);
        }
        index++;
        sendAt(index);
      }
    }
  }


  /**
   * 发送数据转发
   */
  public synchronized void sendAll(final GattRequest request, final List<BluetoothGatt> gatts) {
    // Calls within sendInterval + 60 = 110 ms of the last accepted call are dropped without
    // notice.
    if (System.currentTimeMillis() - lastSendTime <= (sendInterval + 60)) {
      return;
    }
    lastSendTime = System.currentTimeMillis();
    new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (gatts) {
          if (gatts == null) {
            return;
          }
          if (gatts.isEmpty()) {
            return;
          }
          for (BluetoothGatt gatt : gatts) {
            // Each connection is written in turn with a 50 ms pause; the results of the writes are
            // ignored.
            sendCommand(request, gatt);
            sleepMillis(sendInterval);
          }
        }
      }
    }).start();
  }


  /** 设置设备模式 */
  public void setMode(String mode) {
    this.mode = mode ;
  }

  /**
   * 开始按顺序发送命令
   */
  public boolean start(
      List<CommandItem> commands,
      List<BluetoothGatt> gatts,
      CommandCallback callback
  ) {
    if (gatts == null
        || commands == null
        || commands.isEmpty()
        || gatts.isEmpty()) {
      return false;
    }
    this.commands = commands;
    this.callback = callback;
    // Only ffe7 reports from the last item's device are parsed in onCharacteristicChanged.
    deviceAddress = commands.get(commands.size()-1).getGatt().getDevice().getAddress();

    // New holders per start discard any partially reassembled data from an earlier queue.
    gattBuffers = new ArrayList<>();
    GattHolder gattHolder;
    for (BluetoothGatt gatt : gatts) {
      gattHolder = new GattHolder();
      gattHolder.setGatt(gatt);
      gattBuffers.add(gattHolder);
    }

    // 从第一条开始发送
    index = 0;
    sendAt(index);
    // Returns true even if the first send failed; that failure arrives via onFailed.
    return true;
  }

  /**
   * 停止发送
   */
  public void stop() {
    // The callback is not called here, so a caller that stops the queue gets neither onFinished
    // nor onFailed.
    clearQueue();
  }


}
