/*
 * Settings screen whose four rows open the brightness, firmware-update or about screens, or send a
 * device reset over Bluetooth. The version label shows the app version name as "(V…)". Each row
 * that opens a screen uses the same slide-in transition.
 */
package com.zenvevia.fashow.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.FirmwareOadActivity;
import com.zenvevia.fashow.activitys.SettingBrightneActivity;
import com.zenvevia.fashow.activitys.WebviewActivity;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.ui.AppUtils;

/**
 * 描述：设置界面
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
	private View rootView = null;

	private Context context;
	private LayoutInflater inflater;

	// Brightness adjustment
	private RelativeLayout brightnessLayout;
	// firmware update 
	private RelativeLayout firmwareLayout;
	// restart and self
	private RelativeLayout restartLayout;
	// about
	private RelativeLayout aboutLayout;
	// version
	private TextView versionText;

	private void findViews() {
		brightnessLayout = (RelativeLayout) rootView.findViewById(R.id.rl_brightness_adjustment);
		firmwareLayout = (RelativeLayout) rootView.findViewById(R.id.rl_firmware_update);
		restartLayout = (RelativeLayout) rootView.findViewById(R.id.rl_restart_and_self);
		aboutLayout = (RelativeLayout) rootView.findViewById(R.id.rl_about);
		versionText = (TextView) rootView.findViewById(R.id.tv_version);
		// show version
		versionText.setText("(V" + AppUtils.getVersionName(context) + ")");
	}

	private void setListeners() {
		brightnessLayout.setOnClickListener(this);
		firmwareLayout.setOnClickListener(this);
		restartLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, null);

		context = getActivity();
		this.inflater = LayoutInflater.from(context);

		findViews();
		setListeners();

		return rootView;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The restart row sends the reset command with a null callback and returns before
		// startActivity, because it opens no screen. Unknown ids also return, so intent is always
		// assigned when startActivity runs. The about row passes a title and a fixed page address
		// as extras.
		switch (v.getId()) {
			case R.id.rl_brightness_adjustment: // Brightness adjustment
				intent = new Intent(context, SettingBrightneActivity.class);
				break;
			case R.id.rl_firmware_update:       // firmware update
				intent = new Intent(context, FirmwareOadActivity.class);
				break;
			case R.id.rl_restart_and_self:      // restart and self
				BluetoothHelper.getInstance().sendResetCommand(null);
				return;
			case R.id.rl_about:                 // about
				intent = new Intent(context, WebviewActivity.class);
				intent.putExtra("title", context.getResources().getString(R.string.about));
				intent.putExtra("url", "http://www.vendor.example/html/dl_app/c_ble/fashow/info.html");
				break;
			default:
				return;
		}
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_bottom_open, R.anim.activity_disappear_open);
	}
}
