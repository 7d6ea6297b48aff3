/*
 * Gives the app one shared entry point to a bound BluetoothLeService. bindService stores the
 * service handed back through the binder, and onServiceDisconnected clears it again. The sending
 * and query methods check that reference before writing and do nothing, or return false or 0,
 * while it is null. Text and animation sends build their packets on a new thread, wrap each packet
 * in a DataBuffer and pass the whole list to the service in one write call, then report a packet
 * count through ResultCallback. Frame sends build fixed 20-byte commands that start with
 * 'F','P','C' and an index byte, while mode, brightness, switch, reset and disconnect commands are
 * plain ASCII strings.
 */
package com.zenvevia.fashow.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.models.DisplaySettings;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.protocols.UnitProtocol;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fontccmodle.natives.FontRenderer;

import java.util.ArrayList;
import java.util.List;

public class BluetoothHelper {

  /**
   * Null until onServiceConnected runs and again after onServiceDisconnected, so a send made right
   * after bindService can still find it null.
   */
  private BluetoothLeService service = null;
  private ServiceConnection serviceConnection;
  private static BluetoothHelper instance;

  /**
   * Creates the single helper on first call and returns that same object afterwards, so all
   * callers share one service reference and one connection.
   */
  public static BluetoothHelper getInstance() {
    if (instance == null) {
      instance = new BluetoothHelper();
    }
    return instance;
  }

  /**
   * The first device takes the special flags from setting bytes 0-2, the second from bytes 3-5. Each
   * is on only when exactly 0x01, so settingBytes needs 6 bytes for the second device.
   */
  private byte[][] buildPackets(PacketBatch batch, int count, int index, int randomCount,
      boolean firstDevice) {
    byte[] settingBytes = batch.getSettingBytes();
    UnitProtocol protocol = new UnitProtocol();
    boolean x = settingBytes[0] == 0x01;
    boolean y = settingBytes[1] == 0x01;
    boolean reverse = settingBytes[2] == 0x01;
    if (!firstDevice) {
      x = settingBytes[3] == 0x01;
      y = settingBytes[4] == 0x01;
      reverse = settingBytes[5] == 0x01;
    }
    protocol.setSpecial(x, y, reverse);
    protocol.setMove(batch.getMode(), batch.getEffect());
    // The protocol counts positions from 1, so batch index 0 is sent as position 1 of count.
    int currentPosition = index + 1;
    int interval = batch.getInterval();
    // special_type2232 needs an interval of at least 1, so a non-positive interval becomes 1.
    if (batch.getEffect() == UnitCount.special_type2232 && interval <= 0) {
      interval = 1;
    }
    // Unlike text sends, no text string is passed and the ascii type is 0, so only the batch
    // payloads and the shared random count identify the data.
    return protocol.getDataProtocol(
        null,
        batch.getPayloads(false),
        randomCount,
        batch.getSpeed(),
        interval,
        count,
        currentPosition,
        0
    );
  }

  /**
   * Hands the mode to the command sender, which only stores it. Nothing happens before the
   * service is bound.
   */
  private void setMode(String mode) {
    if (service == null) {
      return;
    }
    service.setMode(mode);
  }

  public void bindService(Context context) {
    // The connection object is made once and reused by later binds until unbindService drops it,
    // so the next bind then makes a new one.
    if (serviceConnection == null) {
      serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName componentName, IBinder iBinder) {
          // Only a binder from BluetoothLeService is expected here, since the cast to its
          // LocalBinder is unconditional.
          service = ((BluetoothLeService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
          service = null;
        }
      };
    }
    Intent intent = new Intent(context, BluetoothLeService.class);
    // BIND_AUTO_CREATE starts the service if needed; the service field is filled later,
    // asynchronously, when onServiceConnected fires.
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }



  /**
   * 发送字符串
   */
  public void sendTextInfos(
      Context context,
      CommandCallback callback,
      final ResultCallback resultCallback) {
    final TextInfoStore store = TextInfoStore.getInstance(context);
    final FontRenderer renderer = new FontRenderer(context);
    final List<DataBuffer> commands = new ArrayList<>();
    // One random value drawn from AppUtils.randomInt(0, 1000) is used as the shared count in every
    // packet of this send.
    int count = AppUtils.randomInt(0, 1000);
    final List<DisplaySettings> texts = store.getCheckedTextInfos();
    // With no checked texts, nothing is rendered and no thread starts; the caller gets -1, unlike
    // the 0 used for render or write failures.
    if (texts.isEmpty()) {
      AppUtils.showToast(
          context,
          context.getResources().getString(R.string.cheak_mull)
      );
      if (resultCallback != null) {
        resultCallback.onResult(-1);
      }
      return;
    }
    // Rendering and writing run off the calling thread, so resultCallback is invoked from this new
    // thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < texts.size(); i++) {
          int width = LedSizeConfig.getCharWidth();
          int special = LedSizeConfig.getCharHeight();
          DisplaySettings item = texts.get(i);
          // Modes special_type112 and special_type113 render with movement off (0); every other
          // mode renders with it on (1).
          int moveEnabled = item.getMode() != UnitCount.special_type112
              && item.getMode() != UnitCount.special_type113 ? 1 : 0;
          int itemWidth = item.getFontSize();
          // The font size is capped at the character width, e.g. width 48 with font size 64
          // renders at 48.
          if (itemWidth > width) {
            itemWidth = width;
          }
          renderer.setMode(item.getAsciiType());
          renderer.configure(itemWidth, moveEnabled, 0, width, special);
          // Language is 1 unless the text's language is language2 or language3.
          int language = 1;
          if (item.getLanguage() == UnitCount.language2) {
            language = 2;
          } else if (item.getLanguage() == UnitCount.language3) {
            language = 3;
          }
          byte[][] animationData = renderer.renderText(item.getText(), language);
          // A null or empty render ends the whole send with result 0; packets built for earlier
          // texts are dropped and nothing is written.
          if (animationData == null) {
            if (resultCallback != null) {
              resultCallback.onResult(0);
            }
            return;
          }
          if (animationData.length <= 0) {
            if (resultCallback != null) {
              resultCallback.onResult(0);
            }
            return;
          }
          UnitProtocol unitProtocol = new UnitProtocol();
          unitProtocol.setSpecial(false, false, false);
          unitProtocol.setMove(item.getMode(), item.getEffect());
          // Each text is sent as position i + 1 of texts.size(), so the device can tell where it
          // falls in the set.
          byte[][] protocols = unitProtocol.getDataProtocol(
              item.getText(),
              animationData,
              count,
              item.getSpeed(),
              item.getInterval(),
              texts.size(),
              i + 1,
              item.getAsciiType()
          );

          for (int protocolIndex = 0; protocolIndex < protocols.length; protocolIndex++) {
            DataBuffer buffer = new DataBuffer();
            buffer.setData(protocols[protocolIndex]);
            commands.add(buffer);
          }
        }

        // The result is the total packet count only when the service accepted the write, e.g. 3
        // texts of 4 packets each give 12; otherwise 0.
        int result = 0;
        int size = commands.size();
        if (service != null && service.writeCommands(commands, callback)) {
          result = size;
        }
        if (resultCallback != null) {
          resultCallback.onResult(result);
        }
      }
    }).start();
  }

  /**
   * 发送动画帧
   */
  public void sendPacketBatches(
      final List<PacketBatch> batches,
      CommandCallback callback,
      final ResultCallback resultCallback) {
    // Each batch yields two packet lists built with the same arguments except firstDevice, so they
    // use setting bytes 0-2 and 3-5, and they are written as pairs. Null or empty batches report 0.
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (batches == null) {
          if (resultCallback != null) {
            resultCallback.onResult(0);
          }
          return;
        }
        if (batches.size() <= 0) {
          if (resultCallback != null) {
            resultCallback.onResult(0);
          }
          return;
        }
        List<DataBuffer> data1 = new ArrayList<>();
        List<DataBuffer> data2 = new ArrayList<>();
        // One random count is shared by every batch and by both device lists.
        int randomCount = AppUtils.randomInt(0, 1000);
        for (int i = 0; i < batches.size(); i++) {
          PacketBatch item = batches.get(i);
          byte[][] packets1 = buildPackets(item, batches.size(), i, randomCount, true);

          for (int protocolIndex = 0; protocolIndex < packets1.length; protocolIndex++) {
            DataBuffer buffer = new DataBuffer();
            buffer.setData(packets1[protocolIndex]);
            data1.add(buffer);
          }
          byte[][] packets2 = buildPackets(item, batches.size(), i, randomCount, false);

          for (int protocolIndex = 0; protocolIndex < packets2.length; protocolIndex++) {
            DataBuffer buffer = new DataBuffer();
            buffer.setData(packets2[protocolIndex]);
            data2.add(buffer);
          }
        }

        int result = 0;
        // Only the first device's list is counted; the second list is written alongside it as its
        // pair.
        int size = data1.size();
        if (service != null && service.writeCommandPairs(data1, data2, callback)) {
          result = size;
        }
        if (resultCallback != null) {
          resultCallback.onResult(result);
        }
      }
    }).start();
  }

  /**
   * 发送字节buffer
   */
  public void sendBytes(byte[] data) {
    if (service == null) {
      return;
    }
    service.writeBytes(data);
  }

  /**
   * 发送帧图片
   */
  public void sendFrames(byte[] bits, CommandCallback callback) {
    if (bits == null || service == null) {
      return;
    }
    // Frames of any other length are ignored without calling the callback.
    if (bits.length != LedSizeConfig.getBufferSize()) {
      return;
    }
    // One 20-byte command is built for each byte row, and each row takes charWidth bytes from
    // bits.
    int height = LedSizeConfig.getBytesPerColumn();
    int charWidth = LedSizeConfig.getCharWidth();
    // Four header bytes come before the row data, so with charWidth 16 the width is 20 and the
    // command is full.
    int width = charWidth + 4;
    byte[][] command = new byte[height][20];
    int flag;
    for (int i = 0; i < height; i++) {
      flag = width - 1;
      for (int j = flag; j >= 0; j--) {
        if (j == 0) {
          command[i][j] = 'F';
        } else if (j == 1) {
          command[i][j] = 'P';
        } else if (j == 2) {
          command[i][j] = 'C';
        } else if (j == 3) {
          command[i][j] = (byte) i;
        } else if (j > 3 && j < width) {
          // Positions run backwards through the row: j = width-1 takes row byte 0 and j = 4 takes
          // row byte charWidth-1. Each byte is bit-reversed and then inverted.
          command[i][j] = (byte) (~AppUtils.reverseBits(bits[i * charWidth + (flag - j)]));
        } else {
          command[i][j] = 0;
        }
      }
    }
    service.writeChunks(command, callback);
  }

  /**
   * 发送帧
   */
  public void sendFrameAt(byte[][] bits, int index) {
    // Only indexes 0 to charHeight-1 are sent; anything else is ignored.
    if (service != null && (index >= 0) && (index <= (LedSizeConfig.getCharHeight() - 1))) {
      // Eight indexes share one command, e.g. index 13 gives floor(13/8) = 1, so bits[1] is sent
      // tagged with 1.
      byte itemIndex = (byte) (int) Math.floor(index / 8f);
      service.writeNoResponse(buildCommand(bits[itemIndex], itemIndex), null);
    }
  }

  /**
   * 发送开关屏
   */
  public boolean sendSwitch(int type, CommandCallback callback) {
    if (service == null) {
      return false;
    }
    // Any type other than 0 or 1 leaves the value empty, so an empty byte array is written.
    String value = "";
    if (type == 0) {
      value = "SW:OFF";
    } else if (type == 1) {
      value = "SW:ON";
    }
    byte[] data = value.getBytes();
    return service.writeBytesWithCallback(data, callback);
  }

  public boolean isDeviceReady(Context context, String address) {
    if (service == null) {
      if (context != null)
        AppUtils.showToast(
            context,
            context.getResources().getString(R.string.bluetooth_service_null)
        );
      return false;
    }
    // Without a context, no toast can be shown and the connection check is skipped, so a bound
    // service alone counts as ready.
    if (context == null) {
      return true;
    }
    if (!service.isDeviceConnected(address)) {
      AppUtils.showToast(
          context,
          context.getResources().getString(R.string.no_connected_devices)
      );
      return false;
    }
    return true;
  }

  /**
   * 进入测试图片模式
   */
  public boolean sendPlayTest(CommandCallback callback) {
    if (service == null) {
      return false;
    }
    // Stores the mode string before writing it.
    setMode("WM:PT");
    byte[] data = "WM:PT".getBytes();
    return service.writeBytesWithCallback(data, callback);
  }

  public boolean disconnectAddress(final String address) {
    // An empty address is refused before anything is written.
    if (service == null || address.equals("")) {
      return false;
    }
    byte[] bytes = "DISCON".getBytes();
    service.writeToDevice(address, bytes, null);
    // The disconnect runs 500 ms after the DISCON write is queued, and it checks the service again
    // because it may be gone by then. new Handler() needs a Looper on the calling thread.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (service != null) {
          service.disconnect(address);
        }
      }
    }, 500);
    return true;
  }

  /**
   * 查询CID
   */
  public boolean sendCidQuery(String address, CommandCallback callback) {
    byte[] data;
    if (service == null) {
      return false;
    }
    data = "CID?".getBytes();
    return service.writeToDevice(address, data, callback);
  }

  /**
   * 构造发送数据
   */
  public byte[] buildCommand(byte[] data, int index) {
    byte[] command = new byte[20];
    int width = LedSizeConfig.getCharWidth();
    // Data that is null or not exactly charWidth long gives a header-only command with 16 zero
    // bytes after the index.
    if ((data == null) || (data.length != width)) {
      command[0] = 'F';
      command[1] = 'P';
      command[2] = 'C';
      command[3] = (byte) index;
    } else {
      int flag;
      // The last payload position is width + 3, and as in sendFrames the bytes go in reverse
      // order: position 4 takes data[width-1] and position width+3 takes data[0].
      flag = width + 3;
      for (int i = flag; i >= 0; i--) {
        if (i == 0) {
          command[i] = 'F';
        } else if (i == 1) {
          command[i] = 'P';
        } else if (i == 2) {
          command[i] = 'C';
        } else if (i == 3) {
          command[i] = (byte) index;
        } else {
          int temInt = flag - i;
          if ((temInt >= 0) && (temInt < width)) {
              command[i] = (byte) (~AppUtils.reverseBits(data[temInt]));
          }
        }
      }
    }
    return command;
  }

  public BluetoothLeService getService() {
    return service;
  }

  /**
   * 解綁
   */
  public void unbindService(Context context) {
    // Does nothing unless the service is bound; after unbinding, the connection is dropped so a
    // later bind makes a fresh one.
    if (serviceConnection == null || service == null) {
      return;
    }
    context.unbindService(serviceConnection);
    serviceConnection = null;
  }

  /**
   * 发送进入FMA模式
   */
  public void sendFmaMode(CommandCallback callback) {
    if (service == null) {
      return;
    }
    byte[] data = "WM:FMA".getBytes();
    service.writeBytesWithCallback(data, callback);
  }

  /**
   * 发送亮度
   */
  public boolean sendBrightness(int type, CommandCallback callback) {
    // Types outside 1 to 3 leave the value empty, and the empty array is still written when the
    // service is bound.
    String value = "";
    switch (type) {
      case 1:
        value = "BL:1";
        break;
      case 2:
        value = "BL:2";
        break;
      case 3:
        value = "BL:3";
        break;
      default:
        break;
    }
    if (service == null) {
      return false;
    }
    byte[] data = value.getBytes();
    return service.writeBytesWithCallback(data, callback);
  }

  /**
   * 停止发送
   */
  public void stopSending() {
    if (service != null) {
      service.stopQueue();
    }
  }

  /**
   * 延时发送进入测试图片模式
   */
  public void sendPlayTestDelayed(final CommandCallback callback) {
    // Calls sendPlayTest 600 ms later on the calling thread's Looper, so the service is checked
    // only when it runs.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        sendPlayTest(callback);
      }
    }, 600);
  }

  public boolean checkConnected(Context context) {
    if (service == null) {
      if (context != null)
        AppUtils.showToast(
            context,
            context.getResources().getString(R.string.bluetooth_service_null));
      return false;
    } else if (context != null &&
        !service.isAnyDeviceConnected(context)) {
      AppUtils.showToast(
          context,
          context.getResources().getString(R.string.no_connected_devices)
      );
      return false;
    }
    return true;
  }

  public boolean disconnectDevice() {
    if (service == null) {
      return false;
    }
    byte[] data = "DISCON".getBytes();
    // DISCON goes out through the general write path; all links are closed 500 ms later if the
    // service is still bound.
    service.writeBytesWithCallback(data, null);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (service != null) {
          service.disconnectAll();
        }
      }
    }, 500);
    return true;
  }

  /**
   * 发送BL?查询
   */
  public boolean sendBrightnessQuery(CommandCallback callback) {
    if (service == null) {
      return false;
    }
    byte[] data = "BL?".getBytes();
    return service.writeBytesWithCallback(data, callback);
  }

  public void sendReset() {
    if (service == null) {
      return;
    }
    // Index 255 is cast to the byte 0xFF, and the null data gives the header-only form of
    // buildCommand.
    service.writeNoResponse(buildCommand(null, 255), null);
  }

  public boolean sendResetCommand(CommandCallback callback) {
    if (service == null) {
      return false;
    }
    byte[] regBytes = "RESET".getBytes();
    return service.writeBytesWithCallback(regBytes, callback);
  }

  /**
   * 预览
   */
  public void sendPreviewMode(CommandCallback callback) {
    if (service == null) {
      return;
    }
    byte[] data = "WM:FPC".getBytes();
    service.writeBytesWithCallback(data, callback);
  }

  /**
   * Receives -1 when no text is checked, 0 when nothing was built or written, and otherwise the
   * number of packets written.
   */
  public interface ResultCallback {

    void onResult(int count);
  }
}
