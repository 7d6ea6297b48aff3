/*
 * Draws a grid of circles, widthsize columns by height rows, in dark red where AppUtils.getPixel
 * reports the pixel set and in the grey background colour otherwise. DrawWordModel stores the grid
 * and its sizes but does not call invalidate, so the new data shows only on the next draw. With
 * widthsize still 0, nothing is drawn.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvevia.fashow.ui.AppUtils;

public class PreviewLed extends View {
	
	//基本サイズ
	private float spotsize = 0;
	//距離
	private float spotinterval = 0.5f;
	private int widthsize = 0;
	/**
	 * This is the default row count; DrawWordModel overwrites it.
	 */
	private int height = 16;
	private byte[][] data = null;
	//バックグラウンド
	private String bg_color = "#222222";
	
	public PreviewLed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 描画する単語を伝達実体型
	 * @param mBydisplay
	 * @param width
	 * @param _spotSize
	 * @param height
	 */
	public void DrawWordModel(byte[][] mBydisplay,int width, float _spotSize,int height){
		this.widthsize = width;
		this.data = mBydisplay;
		this.spotsize = _spotSize;
		this.height = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint =new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		if (canvas != null) {
			for (int i = 0; i < this.widthsize; i++) {
				for (int j = 0; j < height; j++) {
					int color = 0;
					if (data != null && data.length > 0 && AppUtils.getPixel(data, i, j)) {
						color = Color.parseColor("#C8001E");
					}else {
						color = Color.parseColor(bg_color);
					}
					
					mPaint.setColor(color);
					// Centres sit 2.5 dot sizes apart, starting one dot size in from the edge. For
					// example, with spotsize 2, column 3 is drawn at x = 2 + 5 * 3 = 17. A radius
					// of spotsize leaves a gap of half a dot size between neighbouring dots.
					canvas.drawCircle(spotsize + (spotinterval + 2)  * spotsize * i, spotsize + (spotinterval + 2) * spotsize * j, spotsize, mPaint);
				}
			}
		}
	}
	

}
