/*
 * Edits six on/off flags received as the "settingByte" array. Each of the six rows toggles one
 * index between 0 and 1 and shows its check image while that index is 1. Indexes 0 to 2 belong to
 * device 1's x, y and reverse rows, and 3 to 5 to device 2's. Only the back row returns the array
 * with RESULT_OK. The system back key closes without a result, so changes made here are dropped.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.ui.StatusBarUtils;

public class AnimationSettingActivity extends Activity implements View.OnClickListener {

	private RelativeLayout backLayout;
	private RelativeLayout device1XLayout;
	private RelativeLayout device1YLayout;
	private RelativeLayout device1ReverseLayout;
	private RelativeLayout device2XLayout;
	private RelativeLayout device2YLayout;
	private RelativeLayout device2ReverseLayout;

	private ImageView device1XImage;
	private ImageView device1YImage;
	private ImageView device1ReverseImage;
	private ImageView device2XImage;
	private ImageView device2YImage;
	private ImageView device2ReverseImage;

	private Context context;

	/**
	 * Needs at least six entries; any value other than 1 counts as off.
	 */
	private byte[] settingBytes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation_setting);
		StatusBarUtils.setStatusBarColor(this, R.color.top_bg);
		context = this;
		settingBytes = getIntent().getByteArrayExtra("settingByte");
		initViews();
		updateImageVisibility();
		initListeners();
	}

	private void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		device1XLayout = (RelativeLayout) findViewById(R.id.rl_device1_x);
		device1YLayout = (RelativeLayout) findViewById(R.id.rl_device1_y);
		device1ReverseLayout = (RelativeLayout) findViewById(R.id.rl_device1_reverse);
		device2XLayout = (RelativeLayout) findViewById(R.id.rl_device2_x);
		device2YLayout = (RelativeLayout) findViewById(R.id.rl_device2_y);
		device2ReverseLayout = (RelativeLayout) findViewById(R.id.rl_device2_reverse);
		device1XImage = (ImageView) findViewById(R.id.iv_device1_x);
		device1YImage = (ImageView) findViewById(R.id.iv_device1_y);
		device1ReverseImage = (ImageView) findViewById(R.id.iv_device1_reverse);
		device2XImage = (ImageView) findViewById(R.id.iv_device2_x);
		device2YImage = (ImageView) findViewById(R.id.iv_device2_y);
		device2ReverseImage = (ImageView) findViewById(R.id.iv_device2_reverse);
	}

	/**
	 * Syncs the six check images with the flags received, before any row can be tapped.
	 */
	private void updateImageVisibility(){
		if (settingBytes[0] == 1) {
			device1XImage.setVisibility(View.VISIBLE);
		} else {
			device1XImage.setVisibility(View.GONE);
		}
		if (settingBytes[1] == 1) {
			device1YImage.setVisibility(View.VISIBLE);
		} else {
			device1YImage.setVisibility(View.GONE);
		}
		if (settingBytes[2] == 1) {
			device1ReverseImage.setVisibility(View.VISIBLE);
		} else {
			device1ReverseImage.setVisibility(View.GONE);
		}
		if (settingBytes[3] == 1) {
			device2XImage.setVisibility(View.VISIBLE);
		} else {
			device2XImage.setVisibility(View.GONE);
		}
		if (settingBytes[4] == 1) {
			device2YImage.setVisibility(View.VISIBLE);
		} else {
			device2YImage.setVisibility(View.GONE);
		}
		if (settingBytes[5] == 1) {
			device2ReverseImage.setVisibility(View.VISIBLE);
		} else {
			device2ReverseImage.setVisibility(View.GONE);
		}
	}

	private void initListeners() {
		backLayout.setOnClickListener(this);
		device1XLayout.setOnClickListener(this);
		device1YLayout.setOnClickListener(this);
		device1ReverseLayout.setOnClickListener(this);
		device2XLayout.setOnClickListener(this);
		device2YLayout.setOnClickListener(this);
		device2ReverseLayout.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// No result is set on this path, so the caller's flags stay as they were.
		finish();
		overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_device1_x:
			// Toggle: a value of 1 becomes 0, and any other value becomes 1.
			if (settingBytes[0] == 1) {
				settingBytes[0] = 0;
				device1XImage.setVisibility(View.GONE);
			} else {
				settingBytes[0] = 1;
				device1XImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_device1_y:
			if (settingBytes[1] == 1) {
				settingBytes[1] = 0;
				device1YImage.setVisibility(View.GONE);
			} else {
				settingBytes[1] = 1;
				device1YImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_device1_reverse:
			if (settingBytes[2] == 1) {
				settingBytes[2] = 0;
				device1ReverseImage.setVisibility(View.GONE);
			} else {
				settingBytes[2] = 1;
				device1ReverseImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_device2_x:
			if (settingBytes[3] == 1) {
				settingBytes[3] = 0;
				device2XImage.setVisibility(View.GONE);
			} else {
				settingBytes[3] = 1;
				device2XImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_device2_y:
			if (settingBytes[4] == 1) {
				settingBytes[4] = 0;
				device2YImage.setVisibility(View.GONE);
			} else {
				settingBytes[4] = 1;
				device2YImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_device2_reverse:
			if (settingBytes[5] == 1) {
				settingBytes[5] = 0;
				device2ReverseImage.setVisibility(View.GONE);
			} else {
				settingBytes[5] = 1;
				device2ReverseImage.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_back:
			// The only exit that hands the edited flags back to the caller.
			Intent intent = new Intent();
			intent.putExtra("settingByte", settingBytes);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
			break;
		default:
			break;
		}
	}
}
