/*
 * Draws a byte array as horizontal red bars, one bar per byte, stacked from top to bottom. Each
 * bar starts at the left edge, and its length grows with the byte's unsigned value; setMusicByte
 * stores a new array and asks for a redraw.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FFT extends View {
	
	/**
	 * These are cached on the first draw, where 0 means not yet read, so a later change to the
	 * view's size is not picked up.
	 */
	int width = 0, height =0;
	byte[] byData = null;

	public FFT(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FFT(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FFT(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (width == 0) {
			width = getWidth();
		}
		
		if (height == 0) {
			height = getHeight();
		}
		
		if (byData != null && byData.length > 0) {
			int datalen = byData.length;
			// Each byte gets a band two yGap tall, with the bar centred in it. For example, a
			// height of 200 and 50 bytes gives yGap 2, so bar i is drawn at y = 2 + 4i with a
			// stroke 2 wide.
			float yGap = height/(datalen*2.0f);
			Paint paint = new Paint();
			paint.setStrokeWidth(yGap);
			paint.setColor(Color.RED);
			
			for (int i = 0; i < datalen; i++) {
				float _startX = 0;
				float _startY = yGap + 2*i*yGap;
				// Masking with 0xFF reads the byte as unsigned 0..255, so -1 draws a bar 255 *
				// yGap long instead of a negative one.
				float _stopX =(byData[i]&0xFF)*(yGap);
				float _stopY = yGap + 2*i*yGap;
				canvas.drawLine(_startX, _startY, _stopX, _stopY, paint);
			}
		}
		
		super.onDraw(canvas);
	};
	
	/**
	 * A null or empty array is ignored, so the previous bars stay on screen.
	 */
	public void setMusicByte(byte[] byData) {
		if (byData != null && byData.length > 0) {
			this.byData = byData;
			invalidate();
		}
	}
	
}
