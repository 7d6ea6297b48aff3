/*
 * Editable dot canvas for a 32x32 panel whose pixels are addressed through AppUtils as a strip 64
 * wide and 16 high. The top 16 dot rows map to strip columns 0 to 31 and the bottom 16 rows to
 * columns 32 to 63, each half flipped vertically. onDraw reads pixels through this mapping and
 * onTouchEvent writes through the same one, then redraws and sends a frame over Bluetooth.
 * setDrawingData sets the baseline for isDrawingDataChange, and getDrawingData and getBitmap
 * export the grid as bytes or as an image.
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

public class CustomDrawing32x32 extends View {
	private Context context;

	private Paint paint;

	private int deviceW = 32;
	private int deviceH = 32;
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

	public CustomDrawing32x32(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		byteLen = LedSizeConfig.getBytesPerColumn();
		// Rows are always 16 bytes, matching the 16 * byteLen layout that getDrawingData and
		// setDrawingData use.
		oldmData = new byte[byteLen][16];
		mData = new byte[byteLen][16];

		mWidth = MainActivity.screenWidth;
		// With deviceH 32 the divisor is 32 + 0.5 + 8 = 40.5, so radius = mWidth / 81. The 32 dots
		// at a 2.5-radius pitch plus a one-radius inset on each side span 82 radii, and the height
		// is floor(33 * 2.5 * radius) = floor(82.5 * radius).
		radius = mWidth / ((float) deviceH + 0.5f + deviceH / 4) / 2;
		interval = radius / 2;
		mHeight = (int) Math.floor((radius * 2 + interval) * (deviceW + 1));

		paint = new Paint();
	}

	private byte reverseByte(byte b) {
		//0xAA :10101010
		//0x55 :01010101
		b = (byte) (((b & 0xAA) >> 1) | ((b & 0x55) << 1)); 
		//0xcc :11001100
		//0x33:  00110011
		b = (byte) (((b & 0xCC) >> 2) | ((b & 0x33) << 2));
		// 0xF0: 11110000
		// 0x0F:00001111
		b = (byte) (((b & 0xF0) >> 4) | ((b & 0x0F) << 4));
		return b;
	}

	private byte[][] HighAndLowExchange(byte[][] bs){
		if(bs != null){
			for (int i = 0; i < bs.length ; i++) {
				for (int j = 0; j < bs[i].length; j++) {
					reverseByte(bs[i][j]); 
				}
			}
		}
		return bs;
	}

	private void initImageview32x32(Canvas canvas) {
		for (int n = 0; n < deviceW; n++) {
			// Top half: dot column m reads strip column m, and dot row n reads strip row 15 - n,
			// so dot row 0 shows strip row 15.
			if (n < deviceW / 2) {
				for (int m = 0; m < deviceH; m++) {
					// -------------------------------------设置字符翻转开始位置---------------------------------------------
					if (AppUtils.getPixel(mData, m, deviceW / 2 - 1 - n)) {
						paint.setColor(context.getResources().getColor(R.color.text_color3));
					} else {
						paint.setColor(context.getResources().getColor(R.color.text_color4));
					}
					// -------------------------------------设置字符翻转结束位置---------------------------------------------
					canvas.drawCircle(radius + (radius * 2 + interval) * m + radius, radius
							+ (radius * 2 + interval) * n + (radius * 2 + interval)
							/ 2, radius, paint);
				}
			} else {
				// Bottom half: the strip column is shifted by 32 and dot row n reads strip row 31
				// - n, so dot (m 5, n 20) shows strip pixel (37, 11).
				for (int m = 0; m < deviceH; m++) {
					// -------------------------------------设置字符翻转开始位置---------------------------------------------
					if (AppUtils.getPixel(mData, m + (deviceH), deviceW - 1 - n)) {
						paint.setColor(context.getResources().getColor(R.color.text_color3));
					} else {
						paint.setColor(context.getResources().getColor(R.color.text_color4));
					}
					// -------------------------------------设置字符翻转结束位置---------------------------------------------
					canvas.drawCircle(radius + (radius * 2 + interval) * m + radius, radius
							+ (radius * 2 + interval) * n + (radius * 2 + interval)
							/ 2, radius, paint);
				}
			}
		}
	}
	
	/**
	 * 清除画图
	 */
	public void clearDrawing(){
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
		// Unlike the general editor, the image is only scaled, not rotated. Returns null while
		// either size is not positive.
		setBackgroundColor(context.getResources().getColor(R.color.bg));
		if (mWidth > 0 && mHeight > 0) {
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			draw(canvas);
			// 缩放图片
			Bitmap bit = AppUtils.scaleBitmap(bitmap, 0.4f);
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
		byte[] data = new byte[16 * byteLen];
		for (int i = 0; i < byteLen; i++) {
			for (int j = 0; j < 16; j++) {
				data[i * 16 + j] = mData[i][j];
			}
		}
		return data;
	}

	/**
	 * 获取画图数据
	 */
	public byte[][] getDrawingDataPreview() {
		return mData;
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
	
	/**
	 * 判断画图数据是否全为0
	 * @return
	 */
	public boolean isDrawingDataEmpty() {
		boolean empty = true;
		for (int i = 0; i < mData.length; i++) {
			for (int j = 0; j < mData[i].length; j++) {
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
		initImageview32x32(canvas);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Touches at or past the right or bottom edge, or at negative coordinates, are consumed
		// without drawing.
		if (x >= mWidth || y >= mHeight || x < 0 || y < 0) {
			return true;
		}
		// m from x and n from y, by pitch after the offsets at which onDraw draws the dots (x one
		// radius in, y half a pitch down), so a touch inside a dot's circle sets that dot.
		int m = (int) ((x - radius) / (radius * 2 + interval));
		int n = (int) ((y - (radius * 2 + interval) / 2) / (radius * 2 + interval));

		// -------------------------------------设置字符翻转开始位置---------------------------------------------
		if (n >= deviceW / 2) {
			m = m + deviceH;
			n = n - deviceW / 2;
			// 画图
			AppUtils.setPixel(m, deviceW / 2 - 1 - n, mData, mPaintOrEraser);
		} else {
			AppUtils.setPixel(m, deviceW / 2 - 1 - n, mData, mPaintOrEraser);
		}
		invalidate();// 刷新
		/**发送数据至蓝牙设备*/
		if (System.currentTimeMillis() - TIME > 100) {
			BluetoothHelper.getInstance().sendFrameAt(mData, m);
			TIME = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * 设置画图
	 * @param data
	 */
	public void setDrawingData(byte[] data) {
		// Fills both mData and the oldmData baseline from data, which must hold at least 16 *
		// byteLen bytes, so isDrawingDataChange is false right after this call.
		for (int i = 0; i < byteLen; i++) {
			for (int j = 0; j < 16; j++) {
				mData[i][j] = data[i * 16 + j];
				oldmData[i][j] = data[i * 16 + j];
			}
		}
		invalidate();
	}

	/**
	 * 设置画图
	 * @param data
	 */
	public void setDrawingData(byte[][] data) {
		// The given array becomes mData itself, so touches write into the caller's array. Only
		// oldmData receives per-row clones.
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
