/*
 * Scans for Bluetooth LE devices, lists those whose names match a fixed set of type prefixes, and
 * connects or disconnects up to two of them through the BluetoothLeService singleton. Scan results
 * reach onDataReceived, move to the UI thread and go to a Handler as what-0 messages that append
 * unseen addresses to the list backing the adapter; what-1 messages clear that list. setScanning
 * starts a scan with a 10-second auto-stop and drives the scan icon animation. A broadcast
 * receiver updates the two connected-name labels on service discovery or disconnection and drops
 * newly connected devices from the list.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.adapter.DeviceAdapter;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.BluetoothLeService;
import com.zenvevia.fashow.bluetooth.DeviceStore;
import com.zenvevia.fashow.bluetooth.GattCallbacks;
import com.zenvevia.fashow.models.DeviceInfo;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.ui.StatusBarUtils;
import com.zenvevia.fashow.views.RoundProcessDialog;

import java.util.ArrayList;
import java.util.List;

public class ScannActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,GattCallbacks.DataListener{
	private Context appContext;
	private RoundProcessDialog progressDialog;
	private AnimationDrawable scanAnimation;
	private RelativeLayout backLayout, disconnectLayout;
	private TextView device1Text, device2Text, clearDevice1Text, clearDevice2Text;
	private TextView scanText;
	private ImageView scanImage;
	private ListView listView;
	/**
	 * Shared with the DeviceAdapter, so a change here shows in the list view only after
	 * notifyDataSetChanged.
	 */
	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	private DeviceAdapter adapter = null;
	/**
	 * Keeps the pending auto-stop so setScanning can cancel it first; otherwise a timer from an
	 * older scan could stop a newer one early.
	 */
	private Runnable scanTimeoutRunnable;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devscan);
        StatusBarUtils.setStatusBarColor(this, R.color.top_bg);
        appContext = this;
        progressDialog = new RoundProcessDialog(appContext);
        
        findViews();
        initAdapter();
        bindClickListeners();
        // This screen gets scan results only if the service exists at creation time; otherwise no
        // listener is set.
        if (BluetoothLeService.getInstance() != null) {
        	BluetoothLeService.getInstance().setDataListener(this);
        }
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(bluetoothReceiver, filter);
		// Starts scanning with an emptied list as soon as the screen opens.
		setScanning(true, true);
    }
	
	@Override
    protected void onResume() {
		// Runs on every resume, so it may close the screen or ask to turn Bluetooth on; the labels
		// are then refreshed to show devices connected meanwhile.
		checkBluetoothState();
    	refreshConnectedNames();
        super.onResume();
    }

	@Override
    protected void onDestroy() {
		setScanning(false, true);
		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
		}
		if (devices != null) {
			devices.clear();
		}
        super.onDestroy();
    }

	private void findViews() {
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		disconnectLayout = (RelativeLayout) findViewById(R.id.rl_disconnect);
		listView = (ListView) findViewById(R.id.list_view);
		device1Text = (TextView) findViewById(R.id.tv_device1);
		device2Text = (TextView) findViewById(R.id.tv_device2);
		clearDevice1Text = (TextView) findViewById(R.id.tv_clear1);
		clearDevice2Text = (TextView) findViewById(R.id.tv_clear2);
		scanText = (TextView) findViewById(R.id.tv_scan);
		scanImage = (ImageView) findViewById(R.id.iv_scan);
	}
	
	private void bindClickListeners() {
		listView.setOnItemClickListener(this);
		backLayout.setOnClickListener(this);
		disconnectLayout.setOnClickListener(this);
		scanText.setOnClickListener(this);
		clearDevice1Text.setOnClickListener(this);
		clearDevice2Text.setOnClickListener(this);
    }
	
	private void initAdapter() {
		adapter = new DeviceAdapter(appContext, devices);
		listView.setAdapter(adapter);
    }
	
	/**
	 * Fills the two slot labels from saved devices that are connected. With one saved entry, slot
	 * 1 gets its name and slot 2 its placeholder; with two, each slot gets its own entry's name.
	 * Labels of saved devices that are not connected stay as they are, and any other count changes
	 * nothing.
	 */
	private void refreshConnectedNames() {
		if (BluetoothLeService.getInstance() != null) {
			List<DeviceStore.DeviceInfo> infos = BluetoothLeService.getInstance().getSavedDevices(appContext);
			if (infos != null) {
				if (infos.size() == 1) {
					if (BluetoothLeService.getInstance().isDeviceConnected(infos.get(0).getAddress())) {
						device1Text.setText(infos.get(0).getName());
						device2Text.setText(appContext.getResources().getString(R.string.connect_device2));
					}
				} else if (infos.size() == 2) {
					if (BluetoothLeService.getInstance().isDeviceConnected(infos.get(0).getAddress())) {
						device1Text.setText(infos.get(0).getName());
					}
					if (BluetoothLeService.getInstance().isDeviceConnected(infos.get(1).getAddress())) {
						device2Text.setText(infos.get(1).getName());
					}
				}
			}
		}
	}
	
	public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action dismisses the connecting dialog, so a discovery or a disconnect ends
			// connectDevice's 10-second wait early.
			progressDialog.dismissDialog();
			final String action = intent.getAction();
			// The extras are read under the keys "deviceName" and "deviceAddres" exactly as
			// spelled, and these must match the keys the sender uses.
			String devName = intent.getStringExtra("deviceName");
			String devAddress = intent.getStringExtra("deviceAddres");
			if (action.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
				refreshConnectedNames();
				// a connected device no longer belongs in the scan list
				if (!devices.isEmpty()) {
					for (DeviceInfo info : devices) {
						// The break right after the removal ends the loop over the list that was
						// just modified.
						if (info.getMac().equals(devAddress)) {
							synchronized (devices) {
								devices.remove(info);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			} else if (action.equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
				// A label is reset only when its trimmed text equals the broadcast name, so two
				// slots showing the same name would both reset.
				if (device1Text.getText().toString().trim().equals(devName)) {
					device1Text.setText(appContext.getResources().getString(R.string.connect_device1));
				}
				if (device2Text.getText().toString().trim().equals(devName)) {
					device2Text.setText(appContext.getResources().getString(R.string.connect_device2));
				}
			}
		}
	};
	
	// what 0 adds a scanned device to the list, what 1 clears the list
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// These keys must match the ones onDataReceived puts in the bundle.
					String devAddress = msg.getData().getString("DeviceAddres");
					int rssi = msg.getData().getInt("rssi");
					DeviceInfo BTDev = new DeviceInfo();
					BTDev.setState(msg.getData().getString("DecState"));
					BTDev.setMac(devAddress);
					BTDev.setName(msg.getData().getString("DeviceName"));
					BTDev.setRssi(rssi);
					// A device is added only when the loop reaches the last index with no match.
					// Example: list A,B and new C: i=0 differs, i=1 is last, so C is added; the
					// list grows to three, i=2 then finds C and breaks.
					if (devices.size() > 0) {
						for (int i=0; i<devices.size(); i++) {
							if ((devices.get(i).getMac().equals(devAddress))) {
								break;
							} else {
								if (i == devices.size() - 1) {
									devices.add(BTDev);
								}
							}
						}
					} else {
						devices.add(BTDev);
					}
					// Without an adapter the message returns early, but the list change above has
					// already been made.
					if (adapter == null) {
						return false;
					} 
					break;
				case 1:
					if (devices != null) {
						devices.clear();
					}
					if (adapter == null) {
						return false;
					}
					break;
				default:
					return false;
				}
				// Both handled cases share this refresh.
				adapter.notifyDataSetChanged();
				return false;
		}
	});

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			finish();
			// Exit animation for leaving this screen.
			overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
			break;
		case R.id.rl_disconnect:
			// Disconnects through the helper, restarts scanning with a cleared list and puts both
			// labels back to their placeholders.
			BluetoothHelper.getInstance().disconnectDevice();
			setScanning(true, true);
			device1Text.setText(appContext.getResources().getString(R.string.connect_device1));
			device2Text.setText(appContext.getResources().getString(R.string.connect_device2));
			break;
		case R.id.tv_clear1:
			disconnectDevice(device1Text, R.string.connect_device1);
			break;
		case R.id.tv_clear2:
			disconnectDevice(device2Text, R.string.connect_device2);
			break;
		case R.id.tv_scan:
			setScanning(true, true);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
		super.onBackPressed();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while the progress dialog shows, so a second connect cannot start
		// during one in progress.
		if ((devices.size() <= 0) || (position < 0) || progressDialog.isShowing()) {
			return;
		}
		connectDevice(position);
	}
	
	private void connectDevice(int position) {
		// Scanning stops before connecting; the list is kept so position still indexes the same
		// entry.
		setScanning(false, true);
		if (BluetoothLeService.getInstance() == null) {
			return;
		}
		if (position < 0) {
			return;
		}
		final String devName = devices.get(position).getName();
		final String devAddress = devices.get(position).getMac();
		final String firstName = DeviceStore.getFirstDeviceName(appContext);
		final String firstAddress = DeviceStore.getFirstDeviceAddress(appContext);
		// while the first device is connected, only devices of the same type (name prefix before "-") may join
		if (!firstName.equals("") && !firstAddress.equals("") && firstName.contains("-") && devName.contains("-")
				&& BluetoothLeService.getInstance().isDeviceConnected(firstAddress)
				&& (firstName.length() > 4) && (devName.length() > 4)) {
			String firstType = firstName.substring(0, firstName.indexOf("-"));
			String devType = devName.substring(0, devName.indexOf("-"));
			if (!devType.equals(firstType)) {
				AppUtils.showToast(appContext, appContext.getResources().getString(R.string.not_the_same_type));
				return;
			}
		}
		// A tap on an already connected device only refreshes the labels and shows a toast.
		if (BluetoothLeService.getInstance().isDeviceConnected(devAddress)){
			refreshConnectedNames();
			AppUtils.showToast(appContext, appContext.getResources().getString(R.string.str_connected_show));
			return;
		}
		// When connect refuses, the dialog closes; the limit toast shows only when exactly two
		// devices are connected, and other refusals show nothing.
		if (!BluetoothLeService.getInstance().connect(devAddress)) {
			progressDialog.dismissDialog();
			int count = BluetoothLeService.getInstance().getConnectedCount(appContext);
			if (count == 2) {
				AppUtils.showToast(appContext, appContext.getResources().getString(R.string.reached_connection_limit));
			}
			return;
		}
		// The dialog waits 10000 ms and on timeout disconnects this address; the receiver
		// dismisses it earlier when a broadcast arrives.
		progressDialog.showDialog(10000, R.string.connecting, R.string.connecting_chao, new RoundProcessDialog.TimeOutCallbacks() {
			@Override
			public void onTimeOut() {
				BluetoothLeService.getInstance().disconnect(devAddress);
			}
		});
	}
	
	// a null view stops the running animation
	private void animateScanIcon(ImageView view) {
		if (view == null) {
			if (scanAnimation != null && scanAnimation.isRunning()) {
				scanAnimation.stop();
			}
			return;
		} else {
			// Each start builds a new looping animation of 12 frames at 60 ms, a 720 ms cycle; a
			// stop acts only on the most recently built one.
			scanAnimation = new AnimationDrawable();
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_01), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_02), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_03), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_04), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_05), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_06), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_07), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_08), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_09), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_10), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_11), 60);
			scanAnimation.addFrame(appContext.getResources().getDrawable(R.drawable.xrfv_load_12), 60);
			scanAnimation.setOneShot(false);
			view.setBackground(scanAnimation);
			if (!scanAnimation.isRunning()) {
				scanAnimation.start();
			}
		}
	}
	
	/**
	 * Finds the saved device whose trimmed name equals the label text, disconnects its address,
	 * resets the label to resid and restarts scanning without clearing the list. While a label
	 * shows its placeholder, normally no saved name matches and nothing happens.
	 */
	private void disconnectDevice(TextView textV, int resid) {
		if (textV == null) {
			return;
		}
		if (BluetoothLeService.getInstance() == null) {
			return;
		}
		final String devNameMAC = textV.getText().toString().trim();
		if (devNameMAC == null) {
			return;
		}
		final List<DeviceStore.DeviceInfo> infos = BluetoothLeService.getInstance().getSavedDevices(appContext);
		if ((infos == null) || (infos.isEmpty())) {
			return;
		}
		for (int i=0; i<infos.size(); i++) {
			if (infos.get(i).getName().toString().trim().equals(devNameMAC)) {
				BluetoothHelper.getInstance().disconnectAddress(infos.get(i).getAddress());
				textV.setText(appContext.getResources().getString(resid));
				setScanning(true, false);
				break;
			}
		}
	}
	
	/**
	 * With enable set, any running scan is stopped, the list is optionally cleared, the animated
	 * icon is shown, a scan starts and a stop is scheduled. With enable false, the scan and
	 * animation stop and the scan text shows; removeList is not used on that path.
	 */
	private void setScanning(boolean enable, boolean removeList) {
		if (BluetoothLeService.getInstance() == null) {
			return;
		}
		if (scanTimeoutRunnable != null) {
			handler.removeCallbacks(scanTimeoutRunnable);
		}
		if (enable) {
			if (BluetoothLeService.getInstance().isScanning()) {
				scanText.setVisibility(View.VISIBLE);
				scanImage.setVisibility(View.GONE);
				animateScanIcon(null);
				BluetoothLeService.getInstance().stopScan();
			}
			if (removeList) {
				// Clearing goes through the handler queue, so it runs after this method returns
				// but before any result messages sent afterwards, and old entries never mix with
				// the new scan's.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			scanText.setVisibility(View.GONE);
			scanImage.setVisibility(View.VISIBLE);
			animateScanIcon(scanImage);
			BluetoothLeService.getInstance().startScan();
			// the scan stops by itself after 10 seconds
			scanTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					BluetoothLeService.getInstance().stopScan();
					scanText.setVisibility(View.VISIBLE);
					scanImage.setVisibility(View.GONE);
					animateScanIcon(null);
				}
			};
			handler.postDelayed(scanTimeoutRunnable, 10000);
		} else {
			scanText.setVisibility(View.VISIBLE);
			scanImage.setVisibility(View.GONE);
			animateScanIcon(null);
			BluetoothLeService.getInstance().stopScan();
		}
	}
	
	/**
	 * Accepts names longer than 6 characters that contain "-" and start with one of five fixed
	 * six-character prefixes. Example: "DM1632-A" gives head "DM1632" and passes; "DM1632" alone
	 * has length 6 and fails.
	 */
	private boolean isTargetDevice(String devName) {
		if (devName == null) {
			return false;
		}
		if (devName.length() > 6) {
			if (devName.contains("-")) {
				String head = devName.substring(0, 6);
				if (head.equals("CH1664") || head.equals("DM1664") || head.equals("DM1632") || head.equals("DM3232") || head.equals("DM1248")) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public void onDataReceived(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		// Work moves to the UI thread so devices is read there, the same thread the handler uses
		// to change it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (device != null) {
					String devName = device.getName();
					if (isTargetDevice(devName)) {
						// This duplicate check only skips sending; the handler checks again
						// because earlier what-0 messages for the same address may still be
						// queued.
						if (devices.size() > 0) {
							for (int i=0; i<devices.size(); i++) {
								if ((device.getAddress().equals(devices.get(i).getMac()))) {
									break;
								} else {
									if (i == devices.size() - 1) {
										Bundle bundle = new Bundle();
										bundle.putString("DecState", getString(R.string.str_disconnect_show));
										bundle.putString("DeviceAddres", device.getAddress());
										bundle.putString("DeviceName", device.getName());
										bundle.putInt("rssi", rssi);
										Message message = new Message();
										message.what = 0;
										message.setData(bundle);
										handler.sendMessage(message);
									}
								}
							}
						} else {
							if (device.getName().isEmpty() || device.getName().equals("")) {
								return;
							}
							Bundle bundle = new Bundle();
							bundle.putString("DecState", getString(R.string.str_disconnect_show));
							bundle.putString("DeviceAddres", device.getAddress());
							bundle.putString("DeviceName", device.getName());
							bundle.putInt("rssi", rssi);
							Message message = new Message();
							message.what = 0;
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}
				}
			}
		});
	}
	
	// 0: bluetooth not available, 1: bluetooth is off
	private void checkBluetoothState() {
		if (BluetoothLeService.getInstance() == null) {
			return;
		}
		// Any other state code leaves the screen as it is.
		int code = BluetoothLeService.getInstance().getBluetoothState();
		switch (code) {
		case 0:
			AppUtils.showToast(appContext, appContext.getResources().getString(R.string.msg_check_bluetooth));
			finish();
			overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
			break;
		case 1:
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Turning Bluetooth on restarts scanning with an emptied list; declining closes the
		// screen.
		if (requestCode == 1) {
			switch (resultCode) {
			case RESULT_OK:
				setScanning(true, true);
				break;
			case RESULT_CANCELED:
				finish();
				overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
