/*
 * Read-only preview that draws the grid passed to setDrawingData as coloured dots and has no touch
 * handling. The constructor chooses the geometry from LedSizeConfig's current size: either the
 * 32x32 layout, which matches the 32x32 editor, or a general layout fitted to the screen height.
 * onDraw repeats the same size check to pick the drawing loop that matches that geometry.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.ui.AppUtils;

public class CustomDrawingPreview extends View {

	private Context context;

	private Paint paint;

	private int deviceW = 64;
	private int deviceH = 16;
	private int byteLen = 0;

	// 控件尺寸
	private int mWidth = 0;
	private int mHeight = 0;

	private float radius = 0;
	private float interval = 0;
	private byte[][] mData;

	public CustomDrawingPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// If this test gives a different answer in onDraw than it did here, the view draws with
		// the geometry of the other layout.
		if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
			init32x32();
		} else {
			init();
		}
	}

	private void init() {
		deviceW = LedSizeConfig.getCharHeight();// 行
		deviceH = LedSizeConfig.getCharWidth();// 列
		byteLen = LedSizeConfig.getBytesPerColumn();
		mData = new byte[byteLen][deviceH];

		mHeight = (int) (MainActivity.screenHeight - 20 * MainActivity.density);
		// The integer division happens before the / 2f. With deviceW 16 the divisor is 16 + 4 + 1
		// = 21, so a height of 1060 gives 1060 / 21 = 50 and a radius of 25. The width follows
		// from the panel width at a 2.5-radius pitch, 62.5 px per column here.
		radius = mHeight / (deviceW + deviceW / 4 + 1) / 2f;
		interval = radius / 2;
		mWidth = (int) ((radius * 2 + interval) * LedSizeConfig.getCharWidth());

		paint = new Paint();
	}

	private void init32x32() {
		deviceW = 32;
		deviceH = 32;
		byteLen = LedSizeConfig.getBytesPerColumn();
		mData = new byte[byteLen][deviceH];

		mWidth = MainActivity.screenWidth;
		radius = mWidth / ((float) deviceH + 0.5f + deviceH / 4) / 2;
		interval = radius / 2;
		mHeight = (int) Math.floor((radius * 2 + interval) * (deviceW + 1));

		paint = new Paint();
	}

	/**
	 * Dot (m, n) is centred at r + pitch * m, r + pitch * n, without the extra offsets the editors
	 * use, so the grid starts at the top-left corner.
	 */
	private void initImageview(Canvas canvas) {
		for (int m = 0; m < deviceH; m++) {
			for (int n = 0; n < deviceW; n++) {
				if (AppUtils.getPixel(mData, n, m)) {
					paint.setColor(context.getResources().getColor(R.color.text_color3));
				} else {
					paint.setColor(context.getResources().getColor(R.color.text_color4));
				}
				canvas.drawCircle(radius + (radius * 2 + interval) * m, radius
						+ (radius * 2 + interval) * n, radius, paint);
			}
		}
	}

	/**
	 * Uses the same split as the 32x32 editor: the top 16 dot rows come from strip columns 0 to
	 * 31, the bottom 16 from columns 32 to 63, and each half is flipped vertically.
	 */
	private void initImageview32x32(Canvas canvas) {
		for (int n = 0; n < deviceW; n++) {
			if (n < deviceW / 2) {
				for (int m = 0; m < deviceH; m++) {
					if (AppUtils.getPixel(mData, m, deviceW / 2 - 1 - n)) {
						paint.setColor(context.getResources().getColor(R.color.text_color3));
					} else {
						paint.setColor(context.getResources().getColor(R.color.text_color4));
					}
					canvas.drawCircle(radius + (radius * 2 + interval) * m + radius, radius
							+ (radius * 2 + interval) * n + (radius * 2 + interval)
							/ 2, radius, paint);
				}
			} else {
				for (int m = 0; m < deviceH; m++) {
					if (AppUtils.getPixel(mData, m + (deviceH), deviceW - 1 - n)) {
						paint.setColor(context.getResources().getColor(R.color.text_color3));
					} else {
						paint.setColor(context.getResources().getColor(R.color.text_color4));
					}
					canvas.drawCircle(radius + (radius * 2 + interval) * m + radius, radius
							+ (radius * 2 + interval) * n + (radius * 2 + interval)
							/ 2, radius, paint);
				}
			}
		}
	}

	/**
	 * 获取画图高度
	 */
	public int getViewHeight() {
		return mHeight;
	}

	/**
	 * 获取画图宽度
	 */
	public int getViewWidth() {
		return mWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
			initImageview32x32(canvas);
		} else {
			initImageview(canvas);
		}
		super.onDraw(canvas);
	}

	/**
	 * 设置画图
	 * @param data
	 */
	public void setDrawingData(byte[][] data) {
		// Keeps the caller's array instead of copying it, so later edits to that array appear on
		// the next redraw. Before the first call the view draws the zero-filled grid allocated by
		// the constructor.
		mData = data;
		invalidate();
	}

}
