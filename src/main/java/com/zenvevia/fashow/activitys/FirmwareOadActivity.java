/*
 * Drives a firmware upgrade of a Bluetooth module over the air. On create it registers a broadcast
 * receiver for transfer progress and GATT events, asks the first stored device for its CID, and
 * passes that CID to FirmwareDownloader.checkUpdate, whose result or an 8-second timeout arrives
 * at messageHandler as code 4 or 5. The start button opens a device picker; the chosen address
 * goes to startUpgrade, which asks the shared FirmwareUpdater for image info with this activity as
 * its FirmwareCallback. Each callback stores values in shared preferences and posts a code to
 * messageHandler, which does all UI work and, on code 3, compares versions and starts the
 * transfer.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.BluetoothLeService;
import com.zenvevia.fashow.bluetooth.CommandCallback;
import com.zenvevia.fashow.bluetooth.DeviceStore;
import com.zenvevia.fashow.bluetooth.firmware.FirmwareDownloader;
import com.zenvevia.fashow.bluetooth.firmware2.FirmwareCallback;
import com.zenvevia.fashow.bluetooth.firmware2.FirmwareUpdater;
import com.zenvevia.fashow.prefs.SharedPrefsHelper;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.ui.StatusBarUtils;
import com.zenvevia.fashow.views.EquipmentSelectionDialog;
import com.zenvevia.fashow.views.PromptDialog;
import com.zenvevia.fashow.views.RoundProgressBar;

import java.io.File;
import java.util.List;

/**
 * OAD升级界面
*/
public class FirmwareOadActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, FirmwareCallback {

	/**
	 * Set to this activity in onCreate and used for resources, preferences and toasts, so nothing
	 * may use it before onCreate runs.
	 */
	private Context context;
	//相关控件
	private RoundProgressBar roundProgressBar;
	private RadioGroup radioGroup;
	private RadioButton firstRadioButton, secondRadioButton;
	private RelativeLayout backLayout;
	private ImageView logImage;
	private Button startUpdateButton;
	private TextView fuqiVersionText, firmwareIcText, firmwareVersionText, refreshText;
	private ProgressBar progressBar;

	// 是否正在查询设备CID
	private boolean upgrading = false;

	/**
	 * Written only by the device-picker callbacks and then read by startUpgrade and stopUpgrade.
	 */
	private String deviceAddress = "";

	/**
	 * Shared singleton taken in onCreate; this activity is handed to it as the callback in
	 * startUpgrade.
	 */
	private FirmwareUpdater firmwareUpdater;

	// 模块当前固件版本
	private float currentVersion = 0.0f;
	// 选中第几个模块（0、1）
	private int selectedIndex = 0;

	// 包个数
	private int totalPackets = 0;

	// 接收升级进度和连接状态广播
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		// Runs for the progress action and for GATT disconnects; ACTION_GATT_CONNECTED is also in
		// the filter but matches no branch, so it is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//接收OAD升级时实时传输包的信息，用于更新进度
			if (action.equals("action.speed.of.progress.oad")) {
				// After checkFirmwareVersion resets totalPackets, the first progress broadcast
				// only sizes the transfer and moves no bar. If the file is missing its length is
				// 0, so the count stays 0 and every broadcast repeats this branch.
				if (totalPackets == 0) {
					String filePath = context.getFilesDir() + "/" + FirmwareDownloader.firmwareFileName;

					File bin = new File(filePath);
					long size = bin.length();

					// 总共有这么多个包（每包16字节）
					totalPackets = (int) Math.ceil(size / 16.0f);
				} else {
					// The extra key is read exactly as the sender names it; a missing extra counts
					// as block 0.
					int blockNumber = intent.getIntExtra("qnuber", 0);

					// Progress is in thousandths to match setMax(1000) in initViews. For example,
					// a 1000-byte file gives ceil(62.5) = 63 packets, and blockNumber 31 gives
					// 31/63*1000 = 492.
					int progress = (int) ((blockNumber / (totalPackets * 1.0f)) * 1000);

					// 接近完成时直接显示满进度
					if (progress >= 996) {
						// Values from 996 up snap to full; for example 255 of 256 packets gives
						// 996.09, truncated to 996, so the bar shows 1000.
						roundProgressBar.setProgress(1000);
					} else {
						roundProgressBar.setProgress(progress);
					}

					// 传输中禁用升级按钮
					if (blockNumber <= totalPackets) {
						if (startUpdateButton.isClickable()) {
							startUpdateButton.setClickable(false);
							startUpdateButton.setBackgroundResource(R.mipmap.save_off);
						}
					}
				}
			} else if (action.equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
				// A dropped link re-enables the button and clears the module fields and the bar,
				// so a new attempt starts from zero.
				if (!startUpdateButton.isClickable()) {
					startUpdateButton.setClickable(true);
					startUpdateButton.setBackgroundResource(R.drawable.save_selector);
				}

				// 设备断线后重置显示
				firmwareIcText.setText("");
				firmwareVersionText.setText("");

				roundProgressBar.setProgress(0);
			}
		}
	};

	// 根据CID获取固件信息
	private void startTransfer(int version) {
		// Both callbacks clear upgrading before posting, which stops the pending timeout in
		// requestCid from also posting an error; code 4 unlocks the start button and code 5 shows
		// the refresh text.
		FirmwareDownloader updater = new FirmwareDownloader(context);
		updater.checkUpdate(version, new FirmwareDownloader.UpdateCallback() {

			@Override
			public void onSuccess() {
				upgrading = false;

				Message message = new Message();
				message.what = 4;
				messageHandler.sendMessage(message);
			}

			@Override
			public void onError(int type) {
				upgrading = false;

				Bundle bundle = new Bundle();
				bundle.putInt("errorbin", type);

				Message message = new Message();
				message.setData(bundle);
				message.what = 5;
				messageHandler.sendMessage(message);
			}
		});
	}

	// 处理升级结果和界面刷新
	private Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			String error;

			// Codes: 0 from onFailure, 1 from onComplete, 2 from onOadCommandSent, 3 from
			// onImageInfo, 4 and 5 from the update check or its timeout.
			switch (message.what) {
			// Clearing the three preferences stops onResume from showing the failed module's type
			// and version again.
			case 0:
				if (!startUpdateButton.isClickable()) {
					startUpdateButton.setClickable(true);
					startUpdateButton.setBackgroundResource(R.drawable.save_selector);
				}

				// 升级失败时清空保存的模块信息
				SharedPrefsHelper.putString(context, "moduleType", "");
				SharedPrefsHelper.putString(context, "AorB", "");
				SharedPrefsHelper.putString(context, "firmwareVersion", "");

				firmwareIcText.setText("");
				firmwareVersionText.setText("");

				error = message.getData().getString("error");
				stopUpgrade();

				AppUtils.showToast(context, error);
				break;

			case 1:
				if (!startUpdateButton.isClickable()) {
					startUpdateButton.setClickable(true);
					startUpdateButton.setBackgroundResource(R.drawable.save_selector);
				}

				// 升级成功后清空保存的模块信息
				SharedPrefsHelper.putString(context, "moduleType", "");
				SharedPrefsHelper.putString(context, "AorB", "");
				SharedPrefsHelper.putString(context, "firmwareVersion", "");

				AppUtils.showToast(context, context.getResources().getString(R.string.upgrade_success));
				break;

			// Once the updater reports the OAD command as sent, the updater is cancelled and the
			// link to deviceAddress is dropped.
			case 2:
				stopUpgrade();

				break;

			// After showing the stored image info it calls checkFirmwareVersion, so each
			// successful image-info reply can lead straight into a transfer.
			case 3:
				// 显示模块类型和固件版本
				String moduleType = SharedPrefsHelper.getString(context, "moduleType");
				String AorB = SharedPrefsHelper.getString(context, "AorB");
				String firmwareVersion = SharedPrefsHelper.getString(context, "firmwareVersion");
				// This cannot be empty here, because onImageInfo always stores
				// String.valueOf(version) before sending code 3.
				currentVersion = Float.valueOf(firmwareVersion);

				firmwareIcText.setText(moduleType);
				// The version is written only for a cc2540 on channel B or a cc2640; for any other
				// module the old version text stays.
				if (moduleType.equals("cc2540") && AorB.equals("B")) {
					firmwareVersionText.setText("v" + currentVersion);
				} else if (moduleType.equals("cc2640")) {
					firmwareVersionText.setText("v" + currentVersion);
				}

				// 检查模块的固件版本
				checkFirmwareVersion();
				break;

			case 4:
				// 刷新版本界面
				progressBar.setVisibility(View.GONE);
				refreshText.setVisibility(View.GONE);
				startUpdateButton.setClickable(true);
				startUpdateButton.setBackgroundResource(R.drawable.save_selector);

				// Shows the same "version" preference that checkFirmwareVersion compares the
				// module against.
				fuqiVersionText.setText("v" + SharedPrefsHelper.getString(context, "version"));

				break;

			case 5:
				// 刷新版本界面
				progressBar.setVisibility(View.GONE);
				refreshText.setVisibility(View.VISIBLE);

				int errorbin = message.getData().getInt("errorbin");

				// Codes 0 to 2 mean network, 3 the config file, 4 the CID, 5 the request timeout;
				// any other code only shows the refresh text.
				switch (errorbin) {
				// 网络错误
				case 0:
				case 1:
				case 2:
					AppUtils.showToast(context, context.getResources().getString(R.string.no_network) + " error:" + errorbin);
					break;

				// 配置文件错误
				case 3:
					AppUtils.showToast(context, context.getResources().getString(R.string.josn_file_error) + " error:" + errorbin);
					break;

				// CID错误
				case 4:
					AppUtils.showToast(context, context.getResources().getString(R.string.cid_error) + " error:" + errorbin);
					break;
				// App向 设备 请求CID 超时
				case 5:
					AppUtils.showToast(context, context.getResources().getString(R.string.out_time) + " error:" + errorbin);
					break;
				default:
					break;
				}

				break;

			default:
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// for this plain Handler.
			return false;
		}
	});

	// 初始化相关控件
	private void initViews() {
		roundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
		// A maximum of 1000 lets the receiver report progress in thousandths.
		roundProgressBar.setMax(1000);
		roundProgressBar.setProgress(0);

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		firstRadioButton = (RadioButton) findViewById(R.id.radioButton0);
		secondRadioButton = (RadioButton) findViewById(R.id.radioButton1);

		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		backLayout.setOnClickListener(this);

		logImage = (ImageView) findViewById(R.id.iv_log);
		logImage.setOnClickListener(this);

		startUpdateButton = (Button) findViewById(R.id.btt_start_update);
		startUpdateButton.setOnClickListener(this);
		// Stays unclickable until code 4 reports a successful update check.
		startUpdateButton.setClickable(false);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		fuqiVersionText = (TextView) findViewById(R.id.tv_fuqi_version);
		firmwareIcText = (TextView) findViewById(R.id.tv_firmware_ic);
		firmwareVersionText = (TextView) findViewById(R.id.tv_firmware_version);
		refreshText = (TextView) findViewById(R.id.tv_fuqi_shuaxin);
		refreshText.setOnClickListener(this);
	}

	// 设备选择Dialog
	private void showDeviceSelection() {
		// A null and an empty list get the same toast.
		final List<DeviceStore.DeviceInfo> devices = DeviceStore.loadDevices(context);

		if (devices == null) {
			AppUtils.showToast(context, context.getResources().getString(R.string.no_connected_devices));
			return;
		} else if (devices.isEmpty()) {
			AppUtils.showToast(context, context.getResources().getString(R.string.no_connected_devices));
			return;
		}

		final EquipmentSelectionDialog dialog = new EquipmentSelectionDialog(context);
		// With more than two stored devices the method returns without showing a dialog.
		if (devices.size() == 1) {
			dialog.setDevice1(devices.get(0).getName());
		} else if (devices.size() == 2) {
			dialog.setDevice1(devices.get(0).getName());
			dialog.setDevice2(devices.get(1).getName());
		} else {
			return;
		}

		dialog.setOnDialogItemListener(new EquipmentSelectionDialog.OnDialogItemListener() {

			@Override
			public void onDevice2Click(String value) {
				// Each entry maps to the same position in the stored list, so the second button
				// takes the second device's address.
				deviceAddress = devices.get(1).getAddress();
				dialog.dismiss();

				startUpgrade();
			}

			@Override
			public void onDevice1Click(String value) {
				deviceAddress = devices.get(0).getAddress();
				dialog.dismiss();

				startUpgrade();
			}
		});
		dialog.show();
	}

	// 是否强制退出升级Dialog
	private void showExitPrompt() {
		// Confirming cancels the update and disconnects before closing; cancelling leaves the
		// upgrade running.
		final PromptDialog dialog = new PromptDialog(context);
		dialog.setMessage(context.getResources().getString(R.string.is_oading));
		dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {

			@Override
			public void onConfirm() {
				stopUpgrade();
				dialog.dismiss();

				finish();
				overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 请求CID码
	private void requestCid() {
		// 设置超时计时
		upgrading = true;
		// The Handler is bound to the looper of the calling thread; both callers run on the UI
		// thread. After 8000 ms it posts code 5 with error 5 only if no callback has cleared
		// upgrading.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (upgrading) {
					// 超时
					Bundle bundle = new Bundle();
					bundle.putInt("errorbin", 5);

					Message message = new Message();
					message.setData(bundle);
					message.what = 5;
					messageHandler.sendMessage(message);
				}
			}
		}, 8000);

		// The CID is queried from the first stored device, not from deviceAddress, which is still
		// empty at this point.
		String address = DeviceStore.getFirstDeviceAddress(context);
		if (BluetoothHelper.getInstance().getService().isDeviceConnected(address)) {
			BluetoothHelper.getInstance().sendCidQuery(address, new CommandCallback() {

				@Override
				public void onValue(String event, int value) {
					// Only a "CID" event starts the check; onFinished and onFailed do nothing, so
					// a failed query ends only through the timeout.
					if (event.equals("CID")) {
						startTransfer(value);
					}
				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onFailed() {
				}
			});
		} else {
			// Clearing the flag here keeps the timer already posted above from adding a timeout
			// toast.
			upgrading = false;

			progressBar.setVisibility(View.GONE);
			refreshText.setVisibility(View.VISIBLE);

			AppUtils.showToast(context, context.getResources().getString(R.string.no_connected_devices));
		}
	}

	// 开始升级
	private void startUpgrade() {
		// 判断是否能够升级
		if (!BluetoothHelper.getInstance().isDeviceReady(context, deviceAddress)) {
			// Nothing is shown here when the device is not ready; the button press simply has no
			// further effect.
			return;
		}

		// 重置模块版本
		currentVersion = 0.0f;

		// When the device is usable, this asks the module for its image info, reporting to this activity.
		final boolean notifying = BluetoothLeService.getInstance().enableNotify(deviceAddress);
		if (notifying) {
			firmwareUpdater.requestInfo(this);
		} else {
			AppUtils.showToast(context,context.getResources().getString(R.string.failed_to_start_upgrade));
		}
	}

	// 开始检查模块的固件版本号，与服务器的版本号比较
	private void checkFirmwareVersion() {
		// 是否强制升级
		boolean force = !SharedPrefsHelper.getString(context, "mode").equals("oad");
		String filePath = context.getFilesDir() + "/" + FirmwareDownloader.firmwareFileName;

		String IC = SharedPrefsHelper.getString(context, "IC");

		String forceVersion = SharedPrefsHelper.getString(context, "version");
		float ver = 0.0f;
		// An empty server version becomes 0, so any module version of 0 or more counts as latest
		// and no transfer starts. With module 1.2 and server "1.5", 1.2 < 1.5 and the update
		// proceeds.
		if (forceVersion.equals("")) {
			ver = 0.0f;
		} else {
			ver = Float.parseFloat(forceVersion);
		}

		Log.d("TAG", "ver:" + currentVersion + " version:" + ver);

		// 如果模块的版本不低于服务器的版本则不进行升级
		if (currentVersion >= ver) {
			AppUtils.showToast(context, "Your firmware is the latest version!");
			return;
		}

		// the progress receiver sizes each transfer again from the file it sends
		totalPackets = 0;
		// selectedIndex is 0 or 1, set by the radio group.
		firmwareUpdater.startUpdate(force, filePath, selectedIndex, IC);
	}

	// 停止设备升级
	private void stopUpgrade() {
		// The updater is cancelled first; the disconnect is skipped when no service instance
		// exists.
		firmwareUpdater.cancel();

		if (BluetoothLeService.getInstance() == null)
			return;
		BluetoothLeService.getInstance().disconnect(deviceAddress);
	}

	@Override
	public void onComplete() {
		// Each callback only posts a code, so all view changes happen in messageHandler.
		Message message = new Message();
		message.what = 1;
		messageHandler.sendMessage(message);
	}

	@Override
	public void onFailure(String error) {
		Message message = new Message();

		Bundle bundle = new Bundle();
		bundle.putString("error", error);

		message.setData(bundle);
		message.what = 0;
		messageHandler.sendMessage(message);
	}

	@Override
	public void onImageInfo(String module, String channel, float version) {
		// Stored values survive the activity, and onResume reads them back to fill the module
		// fields.
		SharedPrefsHelper.putString(context, "moduleType", module);
		SharedPrefsHelper.putString(context, "AorB", channel);
		SharedPrefsHelper.putString(context, "firmwareVersion", String.valueOf(version));

		Message message = new Message();
		message.what = 3;
		messageHandler.sendMessage(message);
	}

	@Override
	public void onOadCommandSent() {
		Message message = new Message();
		message.what = 2;
		messageHandler.sendMessage(message);
	}

	// 返回键
	@Override
	public void onBackPressed() {
		// as the back button: a running upgrade asks first
		if (firmwareUpdater.isUpdating()) {
			showExitPrompt();
			return;
		}
		finish();
		overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);

		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radioButton0:
			// 选中第几个模块
			selectedIndex = 0;

			firstRadioButton.setTextColor(Color.WHITE);
			// The unselected button returns to the normal text color, so only the chosen module
			// shows white.
			secondRadioButton.setTextColor(context.getResources().getColor(R.color.text_color));
			break;

		case R.id.radioButton1:
			// 选中第几个模块
			selectedIndex = 1;

			secondRadioButton.setTextColor(Color.WHITE);
			firstRadioButton.setTextColor(context.getResources().getColor(R.color.text_color));
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回键
		case R.id.rl_back:
			if (firmwareUpdater.isUpdating()) {
				showExitPrompt();
			} else {
				finish();
				overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
			}
			break;

		// 升级日志
		case R.id.iv_log:
			// Opens the upgrade log screen; this screen stays on the back stack.
			Intent intent = new Intent(context, UpdateLogActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_left_open, R.anim.activity_disappear_open);
			break;

		// 开始升级
		case R.id.btt_start_update:
			showDeviceSelection();
			break;

		// 重新获取
		case R.id.tv_fuqi_shuaxin:
			// Refreshing shows the spinner and reruns the CID query with a new 8-second timer.
			progressBar.setVisibility(View.VISIBLE);
			refreshText.setVisibility(View.GONE);
			requestCid();
			break;

		default:
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_oad);
		StatusBarUtils.setStatusBarColor(this, R.color.top_bg);

		context = this;

		initViews();

		// The updater is taken after the views exist and before requestCid, which can lead to
		// callbacks that use both.
		firmwareUpdater = FirmwareUpdater.getInstance();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.speed.of.progress.oad");
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		// Registered here and unregistered in onDestroy, so broadcasts reach this screen only for
		// its lifetime.
		registerReceiver(progressReceiver, intentFilter);

		// 升级逻辑
		requestCid();
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag makes any pending timeout post nothing after the screen is gone.
		upgrading = false;

		if (progressReceiver != null)
			unregisterReceiver(progressReceiver);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		String moduleType = SharedPrefsHelper.getString(context, "moduleType");
		String AorB = SharedPrefsHelper.getString(context, "AorB");
		String firmwareVersion = SharedPrefsHelper.getString(context, "firmwareVersion");

		// With no stored version currentVersion keeps its value; the texts always show the last
		// stored image info, empty after a success or failure cleared it.
		if (!firmwareVersion.equals("")) {
			currentVersion = Float.valueOf(SharedPrefsHelper.getString(context, "firmwareVersion"));
		}

		firmwareIcText.setText(moduleType);

		if (moduleType.equals("cc2540") && AorB.equals("B")) {
			firmwareVersionText.setText("v" + firmwareVersion);
		} else if (moduleType.equals("cc2640")) {
			firmwareVersionText.setText("v" + firmwareVersion);
		}

		super.onResume();
	}
}
