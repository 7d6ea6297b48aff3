/*
 * Editable dot-matrix canvas whose grid size comes from LedSizeConfig at construction. onDraw
 * draws one circle per dot, lit or unlit according to AppUtils.getPixel on mData. A touch sets or
 * clears the dot under the finger according to the paint/eraser flag, redraws, and sends a frame
 * through BluetoothHelper. setDrawingData loads a drawing and records it in oldmData as the
 * baseline that isDrawingDataChange compares against, while getDrawingData and getBitmap export
 * the grid as raw bytes or as a rendered image.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.ui.AppUtils;

public class CustomDrawing extends View {

	private Context context;

	private Paint paint;

	private int deviceW;
	private int deviceH;
	private int byteLen = 0;

	// 控件尺寸
	private int mWidth = 0;
	private int mHeight = 0;

	private float radius = 0;
	private float interval = 0;

	private byte[][] mData;
	private byte[][] oldmData;
	// 画笔/橡皮擦
	private boolean mPaintOrEraser = true;

	private long TIME = 0;

	public CustomDrawing(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		deviceW = LedSizeConfig.getCharHeight();// 行
		deviceH = LedSizeConfig.getCharWidth();// 列
		byteLen = LedSizeConfig.getBytesPerColumn();
		oldmData = new byte[byteLen][deviceH];
		mData = new byte[byteLen][deviceH];

		mWidth = (int) (MainActivity.screenWidth - 20 * MainActivity.density);
		// Fits deviceH columns across mWidth at a pitch of 2.5 radii plus a one-radius inset on
		// each side, 2.5 * deviceH + 2 radii in all; the divisor is half of that, less one radius,
		// because deviceH / 4 is integer division. With deviceH 64 it is 64 + 0.5 + 16 = 80.5, so
		// radius = mWidth / 161.
		radius = mWidth / ((float) deviceH + 0.5f + deviceH / 4) / 2;
		interval = radius / 2;
		// Leaves room for deviceW + 1 pitches; with deviceW 16 the height is floor(42.5 * radius).
		mHeight = (int) Math.floor((radius * 2 + interval) * (deviceW + 1));

		paint = new Paint();
	}

	private void initImageview(Canvas canvas) {
		for (int m = 0; m < deviceH; m++) {
			for (int n = 0; n < deviceW; n++) {
				if (AppUtils.getPixel(mData, n, m)) {
					paint.setColor(context.getResources().getColor(R.color.text_color3));
				} else {
					paint.setColor(context.getResources().getColor(R.color.text_color4));
				}
				// Dot (m, n) is centred at x = 2r + pitch * m and y = 2.25r + pitch * n, where
				// pitch = 2.5r. The colour resource is looked up again for every dot.
				canvas.drawCircle(radius + (radius * 2 + interval) * m + radius, radius
						+ (radius * 2 + interval) * n + (radius * 2 + interval)
						/ 2, radius, paint);
			}
		}
	}
	
	/**
	 * 清除画图
	 */
	public void clearDrawing(){
		// Only mData is zeroed. oldmData keeps the last loaded drawing, so after clearing a
		// non-empty drawing isDrawingDataChange reports true.
		for (int i = 0; i < mData.length; i++) {
			for (int j = 0; j < mData[i].length; j++) {
				mData[i][j] = 0;
			}
		}
		invalidate();
	}

	/**
	 * 获取画图位图
	 * @return
	 */
	public byte[] getBitmap() {
		// The background colour is set first so that draw() fills the bitmap behind the dots.
		// Returns null while either size is not positive, e.g. if the screen width was still 0
		// when init ran.
		setBackgroundColor(context.getResources().getColor(R.color.bg));
		if (mWidth > 0 && mHeight > 0) {
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			draw(canvas);
			// 缩放并旋转图片
			Bitmap bit = AppUtils.scaleBitmap(bitmap, 0.4f);
			bit = AppUtils.rotateBitmap(270, bit);
			return AppUtils.bitmapToBytes(bit);
		} else {
			return null;
		}
	}

	/**
	 * 获取画图数据
	 * @return
	 */
	public byte[] getDrawingData() {
		// Flattens row by row: mData[i][j] goes to index i * deviceH + j, so with deviceH 64
		// mData[1][3] lands at index 67.
		byte[] data = new byte[deviceH * byteLen];
		for (int i = 0; i < byteLen; i++) {
			for (int j = 0; j < deviceH; j++) {
				data[i * deviceH + j] = mData[i][j];
			}
		}
		return data;
	}

	/**
	 * 获取画图数据
	 */
	public byte[][] getDrawingDataPreview() {
		// Returns the live array, not a copy; changes made through it appear on the next redraw.
		return mData;
	}

	/**
	 * 获取画图高度
	 */
	public int getViewHeight() {
		return mHeight;
	}

	/**
	 * 判断画图数据是否全为0
	 * @return
	 */
	public boolean isDrawingDataEmpty() {
		boolean empty = true;
		for (int i = 0; i < mData.length; i++) {
			for (int j = 0; j < mData[i].length; j++) {
				// The break ends only the current row, but once empty is false it never goes back
				// to true.
				if ((mData[i][j]&0xff) > 0) {
					empty = false;
					break;
				}
			}
		}
		return empty;
	}
	/**
	 * 判断画图数据是否改变
	 * @return
	 */
	public boolean isDrawingDataChange() {
		if(oldmData == null || mData == null){
			return true;
		}
		boolean isChange = false;
		for (int i = 0; i < mData.length; i++) {
			for (int j = 0; j < mData[i].length; j++) {
				if (mData[i][j] != oldmData[i][j]) {
					isChange = true;
					break;
				}
			}
		}
		return isChange;
	}
	/**
	 * 获取是否是画笔
	 * @return
	 */
	public boolean isPaintOrEraser() {
		return mPaintOrEraser;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		initImageview(canvas);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (x > mWidth || y > mHeight) {
			return true;
		}
		// m from x and n from y, by pitch after the offsets at which onDraw draws the dots (x one
		// radius in, y half a pitch down), so a touch inside a dot's circle sets that dot.
		int m = (int) ((x - radius) / (radius * 2 + interval));
		int n = (int) ((y - (radius * 2 + interval) / 2) / (radius * 2 + interval));
		// 画图
		AppUtils.setPixel(n, m, mData, mPaintOrEraser);

		invalidate();// 刷新
		/**发送数据至蓝牙设备*/
		if (System.currentTimeMillis() - TIME > 100) {
			BluetoothHelper.getInstance().sendFrameAt(mData, n);
			TIME = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * 设置画图
	 * @param data
	 */
	public void setDrawingData(byte[] data) {
		// Expects the layout getDrawingData produces, at least deviceH * byteLen bytes long. Both
		// mData and the oldmData baseline are filled, so isDrawingDataChange is false right after
		// this call.
		for (int i = 0; i < byteLen; i++) {
			for (int j = 0; j < deviceH; j++) {
				mData[i][j] = data[i * deviceH + j];
				oldmData[i][j] = data[i * deviceH + j];
			}
		}
		invalidate();
	}

	/**
	 * 设置画图
	 * @param data
	 */
	public void setDrawingData(byte[][] data) {
		// The given array becomes mData itself, so later touches write into the caller's array.
		// Only oldmData receives per-row clones.
		mData = data;
		oldmData = new byte[mData.length][];
		for (int i = 0; i < mData.length; i++) {
			oldmData[i] = mData[i].clone();
		}
		invalidate();
	}

	/**设置画笔或者橡皮*/
	public void setPaintOrEraser(boolean paint) {
		mPaintOrEraser = paint;
	}

}
