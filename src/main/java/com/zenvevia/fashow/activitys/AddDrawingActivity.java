/*
 * Builds a new animation or edits a stored one and saves it through AnimationDao. The animation is
 * a list of drawn frames plus mode, effect, speed, interval and six flag bytes. onCreate reads an
 * "id" extra and then must run initViews, loadAnimation and initListeners in that order, because
 * the listeners attach to the adapter that loadAnimation creates. Frames are edited in a drawing
 * screen chosen by LED size and come back as a whole list through request 1001. The flags go to
 * AnimationSettingActivity and return through request 1002. On leaving, the frame list is compared
 * with the one loaded, and the user is asked before unsaved frames are dropped.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.adapter.HolderAdapter;
import com.zenvevia.fashow.db.AnimationDao;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.ui.StatusBarUtils;
import com.zenvevia.fashow.views.AddTextPopupWindow;
import com.zenvevia.fashow.views.PromptDialog;
import com.zenvevia.fashow.views.SlideListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddDrawingActivity extends Activity implements View.OnClickListener {

	private AddTextPopupWindow addTextPopup;
	private RelativeLayout addTextLayout;
	private RelativeLayout backLayout;
	private RelativeLayout settingLayout;
	private LinearLayout saveLayout;
	private LinearLayout modeLayout;
	private LinearLayout effectsLayout;
	private TextView modeText;
	private TextView effectsText;
	private TextView speedText;
	private TextView intervalText;
	private SeekBar speedSeekBar;
	private SeekBar intervalSeekBar;
	private SlideListView listView;
	private ImageView addImage;
	private View footerView;

	private Context context;
	private HolderAdapter adapter;

	private AnimationDao animationManager;
	/**
	 * Snapshot of the frames loaded for an edited animation, used only by isSameDrawingList when
	 * leaving; it stays empty for a new animation.
	 */
	private List<Packet> originalList = new ArrayList<>();
	/**
	 * Frames shown in the list; replaced wholesale by the list the drawing screen returns.
	 */
	private List<Packet> drawingList = new ArrayList<>();
	/**
	 * -1 means a new animation; any other value is the stored id being edited.
	 */
	private int animationId = -1;
	/**
	 * Speed step 1 to 4 and interval step 0 to 5, kept in step with the seek bars by the progress
	 * conversion methods.
	 */
	private int speed = 1;
	private int interval = 0;
	/**
	 * Six 0/1 flags, one per row of AnimationSettingActivity; a new animation starts with all six
	 * cleared.
	 */
	private byte[] settingBytes = new byte[6];



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so backing out of a child screen leaves the
		// frames and flags as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				// The drawing screen returns the complete list, so the adapter is pointed at the
				// new object; onDelete later removes from this same list.
				drawingList = (List<Packet>) data.getSerializableExtra("drawingDataHoderList");
				adapter.setItems(drawingList);
				// The add button is only hidden here; onDelete shows it again once fewer than
				// eight frames remain.
				if (drawingList.size() >= 8) {
					addImage.setVisibility(View.GONE);
				}
				break;
			case 1002:
				// The returned flags are kept; an edited animation's stored flags were loaded with it.
				settingBytes = data.getByteArrayExtra("settingByte");
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Only the frame list decides whether to prompt; a change to mode, effect, speed, interval
		// or flags alone closes the screen without asking.
		if (animationId == -1) {
			if (drawingList.isEmpty()) {
				finish();
				overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
			} else {
				showExitDialog(R.string.is_save);
			}

		} else {
			if (isSameDrawingList(drawingList, originalList)) {
				finish();
				overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
			} else {
				showExitDialog(R.string.is_modify);
			}
		}
	}

	/**
	 * Confirm discards the unsaved work and closes the screen; cancel only closes the dialog, so
	 * the user stays on this screen.
	 */
	private void showExitDialog(int msg) {
		PromptDialog dialog = new PromptDialog(context);
		dialog.setMessage(context.getResources().getString(msg));
		dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {

			@Override
			public void onConfirm() {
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

	@Override
	public void onClick(View v) {
		// Cases that open a child screen fill intent and requestCode and break out to the launch
		// at the end; all other cases return first.
		Intent intent = null;
		int requestCode = 0;
		List<String> dataList = null;
		switch (v.getId()) {
		// Same exit decision as onBackPressed.
		case R.id.rl_back:
			if (animationId == -1) {
				if (drawingList.isEmpty()) {
					finish();
					overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
				} else {
					showExitDialog(R.string.is_save);
				}

			} else {
				if (isSameDrawingList(drawingList, originalList)) {
					finish();
					overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
				} else {
					showExitDialog(R.string.is_modify);
				}
			}
			return;
		case R.id.rl_setting:
			// The settings screen toggles entries of this array and returns it under the same key
			// through request 1002.
			intent = new Intent(context, AnimationSettingActivity.class);
			intent.putExtra("settingByte", settingBytes);
			requestCode = 1002;
			break;
		case R.id.lr_save:
			// After either save call the screen closes with RESULT_OK, even when the list was
			// empty and only a toast was shown.
			if (animationId == -1) {
				saveNewAnimation();
			} else {
				updateAnimation();
			}
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
			return;
		case R.id.iv_add:
			// A 32x32 LED size uses its own editor; every other size uses DrawingActivity.
			if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
				intent = new Intent(context, Drawing32x32Activity.class);
			} else {
				intent = new Intent(context, DrawingActivity.class);
			}
			// The add button passes position -1, while a row click passes the row index; the whole
			// list is sent so it can be returned with the edit applied.
			intent.putExtra("position", -1);
			intent.putExtra("drawingDataHoderList", (Serializable) drawingList);
			requestCode = 1001;
			break;
		case R.id.lr_mode:
			// The label chosen here goes into modeText and is turned into a stored index by
			// UnitCount.getDaoIndex when saving.
			dataList = new ArrayList<>();
			dataList.add(context.getResources().getString(R.string.special_type111));
			dataList.add(context.getResources().getString(R.string.special_type112));
			dataList.add(context.getResources().getString(R.string.special_type113));
			dataList.add(context.getResources().getString(R.string.special_type114));
			dataList.add(context.getResources().getString(R.string.special_type115));
			dataList.add(context.getResources().getString(R.string.special_type116));
			String mode = modeText.getText().toString().trim();
			showSpecialPopup(dataList, mode, modeText);
			return;
		case R.id.lr_effects:
			dataList = new ArrayList<>();
			dataList.add(context.getResources().getString(R.string.special_type2220));
			dataList.add(context.getResources().getString(R.string.special_type2221));
			dataList.add(context.getResources().getString(R.string.special_type2231));
			dataList.add(context.getResources().getString(R.string.special_type2232));
			String effect = effectsText.getText().toString().trim();
			showSpecialPopup(dataList, effect, effectsText);
			return;
		default:
			return;
		}
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.activity_bottom_open, R.anim.activity_disappear_open);

	}

	/**
	 * Opens a picker at the bottom of addTextLayout, preset to the current label s, and dims the
	 * window until the picker is dismissed.
	 */
	private void showSpecialPopup(List<String> dataList, String s, TextView textview) {
		addTextPopup = new AddTextPopupWindow(context, dataList, s, textview);
		addTextPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		addTextPopup.setAnimationStyle(R.style.dir_popuwindow_anim);
		addTextPopup.showAtLocation(addTextLayout, Gravity.BOTTOM, 0, 0);
		addTextPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				restoreWindowAlpha();
			}
		});
		addTextPopup.setOnLoopViewListener(new AddTextPopupWindow.OnLoopViewListener() {

			@Override
			public void confirm(String text, TextView textview) {
				addTextPopup.dismiss();
				// An empty choice leaves the label unchanged.
				if (textview != null && !text.equals("")) {
					textview.setText(text);
				}
			}
		});
		dimWindow();
	}

	/**
	 * Mode and effects are stored as indexes looked up from their displayed text, so the labels
	 * must match what UnitCount knows.
	 */
	private void saveNewAnimation() {
		if (!drawingList.isEmpty()) {
			String modeStr = modeText.getText().toString().trim();
			String effectsStr = effectsText.getText().toString().trim();
			PacketBatch animation = new PacketBatch();
			animation.setPackets(drawingList);
			// The name is always stored empty.
			animation.setName("");
			animation.setMode(UnitCount.getDaoIndex(context, modeStr));
			animation.setEffect(UnitCount.getDaoIndex(context, effectsStr));
			animation.setSpeed(speed);
			animation.setInterval(interval);
			animation.setSettingBytes(settingBytes);
			animationManager.insertAnimation(animation);
		} else {
			AppUtils.showToast(context, context.getResources().getString(R.string.no_animation_added));
		}
	}

	private void updateAnimation() {
		if (!drawingList.isEmpty()) {
			String modeStr = modeText.getText().toString().trim();
			String effectsStr = effectsText.getText().toString().trim();
			PacketBatch animation = new PacketBatch();
			// Setting the stored id makes this replace the existing record instead of adding a new
			// one.
			animation.setPacketId(animationId);
			animation.setPackets(drawingList);
			animation.setName("");
			animation.setMode(UnitCount.getDaoIndex(context, modeStr));
			animation.setEffect(UnitCount.getDaoIndex(context, effectsStr));
			animation.setSpeed(speed);
			animation.setInterval(interval);
			animation.setSettingBytes(settingBytes);
			animationManager.updateAnimation(animation);
		} else {
			AppUtils.showToast(context, context.getResources().getString(R.string.no_animation_added));
		}
	}

	private void initViews() {
		addTextLayout = (RelativeLayout) findViewById(R.id.lr_add_text);
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		settingLayout = (RelativeLayout) findViewById(R.id.rl_setting);
		listView = (SlideListView) findViewById(R.id.mylistview);
		footerView = LayoutInflater.from(context).inflate(R.layout.list_footerview, null);
		listView.addFooterView(footerView);
		addImage = (ImageView) footerView.findViewById(R.id.iv_add);
		saveLayout = (LinearLayout) findViewById(R.id.lr_save);
		modeLayout = (LinearLayout) findViewById(R.id.lr_mode);
		effectsLayout = (LinearLayout) findViewById(R.id.lr_effects);
		speedSeekBar = (SeekBar) findViewById(R.id.seekbar_speed);
		intervalSeekBar = (SeekBar) findViewById(R.id.seekbar_interval);
		speedText = (TextView) findViewById(R.id.tv_speed);
		intervalText = (TextView) findViewById(R.id.tv_interval);
		modeText = (TextView) findViewById(R.id.tv_mode);
		effectsText = (TextView) findViewById(R.id.tv_effects);
	}

	/**
	 * For an edit, this fills the frames, the snapshot and all controls from the stored record. It
	 * always creates the adapter over drawingList, which initListeners needs.
	 */
	private void loadAnimation() {
		// An id whose animation is no longer stored opens the screen as a new animation.
		if (animationManager.findAnimation(animationId) == null) {
			animationId = -1;
		}
		if (animationId > -1) {
			drawingList = animationManager.findAnimation(animationId).getPackets();
			if (!drawingList.isEmpty()) {
				// References are copied into a separate list so that deleting rows from
				// drawingList does not also shrink the snapshot.
				for (Packet drawingDataHoder : drawingList) {
					originalList.add(drawingDataHoder);
				}
			}
			PacketBatch animation = animationManager.findAnimation(animationId);
			if (animation == null) {
				return;
			}
			settingBytes = animation.getSettingBytes();
			String str = UnitCount.getDaoString(context, animation.getMode());
			// A stored mode or effect with no label comes back as an empty string and falls back
			// to the first option of its list.
			if (str.equals("")) {
				str = context.getResources().getString(R.string.special_type111);
			}
			String effectString = UnitCount.getDaoString(context, animation.getEffect());
			if (effectString.equals("")) {
				effectString = context.getResources().getString(R.string.special_type2220);
			}
			modeText.setText(str);
			effectsText.setText(effectString);
			speed = animation.getSpeed();
			interval = animation.getInterval();
			speedText.setText(String.valueOf(speed));
			intervalText.setText(String.valueOf(interval));
			// The seek bar listeners are attached only later, in initListeners, so setting
			// progress here does not pass through progressToSpeed.
			speedSeekBar.setProgress(speedToProgress(speed));
			intervalSeekBar.setProgress(intervalToProgress(interval));
		}

		adapter = new HolderAdapter(context, drawingList);
		listView.setAdapter(adapter);

	}

	private void initListeners() {
		backLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		addImage.setOnClickListener(this);
		saveLayout.setOnClickListener(this);
		modeLayout.setOnClickListener(this);
		effectsLayout.setOnClickListener(this);
		// Deleting removes the frame from drawingList, refreshes the adapter, closes the slid-open
		// row and shows the add button again below eight frames.
		adapter.setDeleteListener(new HolderAdapter.OnDeleteListener() {
			@Override
			public void onDelete(int position) {

				drawingList.remove(position);
				adapter.setItems(drawingList);
				listView.slideBack();
				if (drawingList.size() < 8) {
					addImage.setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the frame count belong to the footer that holds the add
				// button; those clicks are ignored here.
				if (position < drawingList.size()) {
					Intent intent;
					if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
						intent = new Intent(context, Drawing32x32Activity.class);
					} else {
						intent = new Intent(context, DrawingActivity.class);
					}
					intent.putExtra("position", position);
					intent.putExtra("drawingDataHoderList", (Serializable) drawingList);
					startActivityForResult(intent, 1001);
					overridePendingTransition(R.anim.activity_bottom_open, R.anim.activity_disappear_open);
				}
			}
		});

		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The value follows the thumb while dragging; on release the thumb snaps to the
				// fixed position for that step, e.g. a drop at 33 gives speed 2 and the thumb
				// moves to 26.
				speed = progressToSpeed(progress);
				speedText.setText(String.valueOf(speed));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setProgress(speedToProgress(speed));
			}
		});

		intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				interval = progressToInterval(progress);
				intervalText.setText(String.valueOf(interval));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same snapping as for speed, e.g. a drop at 65 gives interval 3 and the thumb
				// moves to 73.
				seekBar.setProgress(intervalToProgress(interval));
			}
		});


	}

	/**
	 * Inverse of progressToSpeed: 0, 26, 52 and 80 each fall inside the band of their step, so a
	 * round trip keeps the value. Any other speed maps to 0.
	 */
	private int speedToProgress(int speed) {
		int progress = 0;
		switch (speed) {
			case 1:
				 progress = 0;
				break;
			case 2:
				progress = 26;
				break;
			case 3:
				progress = 52;
				break;
			case 4:
				progress = 80;
				break;
			default:
				break;
		}
		return progress;
	}

	private int progressToSpeed(int progress) {
		int speed;
		// Bands 20 wide; every progress from 60 upward gives speed 4.
		if (progress < 20) {
			speed = 1;
		} else if (progress >= 20 && progress < 40) {
			speed = 2;
		} else if (progress >= 40 && progress < 60) {
			speed = 3;
		} else {
			speed = 4;
		}
		return speed;
	}

	private int progressToInterval(int progress) {
		int speed;
		// Bands 20 wide, e.g. 73 gives 3; every progress from 100 upward gives 5.
		if (progress < 20) {
			speed = 0;
		} else if (progress >= 20 && progress < 40) {
			speed = 1;
		} else if (progress >= 40 && progress < 60) {
			speed = 2;
		} else if (progress >= 60 && progress < 80) {
			speed = 3;
		} else if (progress >= 80 && progress < 100) {
			speed = 4;
		} else {
			speed = 5;
		}
		return speed;
	}

	/**
	 * Each position lies inside the band progressToInterval uses for that interval; an interval
	 * outside 0 to 5 maps to 0.
	 */
	private int intervalToProgress(int interval) {
		int progress = 0;
		switch (interval) {
			case 0:
				progress = 0;
				break;
			case 1:
				progress = 22;
				break;
			case 2:
				progress = 48;
				break;
			case 3:
				progress = 73;
				break;
			case 4:
				progress = 97;
				break;
			case 5:
				progress = 120;
				break;
			default:
				break;
		}
		return progress;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_drawing);
		StatusBarUtils.setStatusBarColor(this, R.color.top_bg);
		context = this;
		animationManager = AnimationDao.getInstance(context);

		Intent intent = getIntent();
		// A missing extra gives -1, so the screen opens as a new animation.
		animationId = intent.getIntExtra("id", -1);

		initViews();
		loadAnimation();
		initListeners();
	}


	/**
	 * Equal only when the sizes match and the packets are equal pair by pair in order, so
	 * reordering also counts as a change.
	 */
	private boolean isSameDrawingList(List<Packet> newList, List<Packet> oldList) {
		if (newList.size() != oldList.size()) {
			return false;
		}
		for (int i = 0; i < newList.size(); i++) {
			Packet newPacket = newList.get(i);
			Packet oldPacket = oldList.get(i);
			if (!newPacket.equals(oldPacket)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 让Activity变暗
	 */
	private void dimWindow() {
		// Paired with restoreWindowAlpha, which the picker's dismiss listener calls.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.3f;// 0.0-1.0
		getWindow().setAttributes(lp);
	}

	/**
	 * 恢复窗口亮度
	 */
	private void restoreWindowAlpha() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1.0f;// 0.0-1.0
		getWindow().setAttributes(lp);
	}
}
