/*
 * Shows a drawing passed in as a series of byte arrays. onCreate reads the row count "mDataLen"
 * and the rows "mData0", "mData1" and so on into a byte array of arrays. initPreview sizes
 * CustomDrawingPreview to the width and height it reports and hands it the data. A tap on the
 * background or the back key closes the screen with a fade.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.ui.StatusBarUtils;
import com.zenvevia.fashow.views.CustomDrawingPreview;

public class CustomDrawingPreviewActivity extends Activity{
	private RelativeLayout back;
	private int dataLength = 0;
	private byte[][] drawingData;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.transparency_oc, R.anim.transparency_off);
	}

	private void initPreview(){
		CustomDrawingPreview preview = (CustomDrawingPreview) findViewById(R.id.customDrawingPreview);
		// The view's own width and height override the layout sizes so that the drawing fits
		// exactly.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		params.width = preview.getViewWidth();
		params.height = preview.getViewHeight();
		preview.setLayoutParams(params);
		preview.setDrawingData(drawingData);

		back = (RelativeLayout) findViewById(R.id.rl_bg);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDrawingPreviewActivity.this.finish();
				overridePendingTransition(R.anim.transparency_oc, R.anim.transparency_off);
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customdrawing_preview_activity);
		StatusBarUtils.setStatusBarColor(this, R.color.top_bg);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		dataLength = bundle.getInt("mDataLen",0);
		// With a count of zero, initPreview never runs, so the preview stays empty, no background
		// listener is set, and only the back key closes the screen.
		if(0 == dataLength){
			return;
		}
		drawingData = new byte[dataLength][];
		for (int i = 0; i < dataLength; i++) {
			String name = "mData" + i;
			drawingData[i] = bundle.getByteArray(name);
		}
		initPreview();
	}
}
