/*
 * A ScrollView whose fling velocity is divided by 100 with integer division, so a 5000 px/s fling
 * becomes 50 and any velocity below 100 in size becomes 0, which sharply shortens flings.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	public MyScrollView(Context context) {
		this(context, null);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void fling(int velocityY) {
		velocityY = velocityY / 100;
		super.fling(velocityY);
	}
}
