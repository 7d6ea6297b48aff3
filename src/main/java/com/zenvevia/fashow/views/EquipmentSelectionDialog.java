/*
 * Shows a bottom-anchored dialog with up to two selectable rows and a cancel button. The caller
 * sets the row texts and the listener before the dialog is first shown, because onCreate reads
 * them only once, when it builds the views. Tapping a row passes that row's displayed text to the
 * listener and leaves the dialog open; cancel dismisses it. After filling in the rows, onCreate
 * sizes the window to the full screen width and to the height of the measured content.
 */
package com.zenvevia.fashow.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;

/**
 * ダイアログを表示すると、リストから選択して異なる操作が必要
 *
 */
public class EquipmentSelectionDialog extends Dialog {
	private Context context;
	private TextView tv_device1, tv_device2;
	/**
	 * Both default to the empty string, so a row that is never set is hidden by initData; passing
	 * null hides it too.
	 */
	private String device1="", device2="";
	private RelativeLayout rl_device1, rl_device2;
	/**
	 * Row clicks call this without a null check, so it has to be set before a row can be tapped.
	 */
	private OnDialogItemListener mOnDialogItemListener;
	private Button  btt_cancel;
	
	// コールバック関数
	public interface OnDialogItemListener {
		public void onDevice1Click(String value);
		public void onDevice2Click(String value);
	}
	
	public EquipmentSelectionDialog(Context con) {
		super(con, R.style.my_dialog);
		context = con;
	}
	
	/**
	 * A row is shown only when its string is non-empty; for example, calling setDevice1("A") and
	 * never setDevice2 leaves only the first row visible.
	 */
	private void initData(){
		if (device1 != null && !device1.equals("")) {
			rl_device1.setVisibility(View.VISIBLE);
			tv_device1.setText(device1);
		}else {
			rl_device1.setVisibility(View.GONE);
		}
		
		if (device2 != null && !device2.equals("")) {
			rl_device2.setVisibility(View.VISIBLE);
			tv_device2.setText(device2);
		}else {
			rl_device2.setVisibility(View.GONE);
		}
		
	}
	
	private void initListener() {
		rl_device1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// The value comes from the TextView that initData filled, so it is device1 with
				// leading and trailing whitespace trimmed.
				mOnDialogItemListener.onDevice1Click(tv_device1.getText().toString().trim());
			}
		});
		
		rl_device2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnDialogItemListener.onDevice2Click(tv_device2.getText().toString().trim());
			}
		});
		btt_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
	
	private void initview() {
		rl_device1 = (RelativeLayout) findViewById(R.id.rl_device1);
		rl_device2 = (RelativeLayout) findViewById(R.id.rl_device2);
		btt_cancel = (Button) findViewById(R.id.btt_cancel);
		tv_device1 = (TextView) findViewById(R.id.tv_device1);
		tv_device2 = (TextView) findViewById(R.id.tv_device2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_camera_control, null);
		setContentView(layout);
		
		// Views must be looked up before initData and initListener use them.
		initview();
		initData();
		initListener();
		
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogstyle);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		// Moves the window 20 pixels from its bottom-gravity position; x stays 0 because the
		// window spans the full width anyway.
		lp.y = -20;
		// Uses the full display width, so the dialog stretches across the screen whatever width
		// the layout asks for.
		lp.width = context.getResources().getDisplayMetrics().widthPixels;
		// The height is measured with no constraints after initData has hidden empty rows, so GONE
		// rows add no height to the window.
		layout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
		lp.height = layout.getMeasuredHeight();
		// An alpha of 0.9 makes the whole dialog window slightly translucent.
		lp.alpha = 0.9f;
		window.setAttributes(lp);
		
	}

	/**
	 * Takes effect only if it is called before the dialog is first created, because onCreate is
	 * the only place that reads this value.
	 */
	public void setDevice1(String device1) {
		this.device1 = device1;
	}
	
	public void setDevice2(String device2) {
		this.device2 = device2;
	}
	
	public void setOnDialogItemListener(OnDialogItemListener mOnDialogItemListener){
		this.mOnDialogItemListener = mOnDialogItemListener;
	}
}
