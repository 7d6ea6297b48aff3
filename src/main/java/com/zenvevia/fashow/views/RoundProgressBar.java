/*
 * onDraw derives the stroke width and ring bounds from the view's width. It draws a full grey
 * ring, then an amber arc over it that starts at the top and runs clockwise. setProgress redraws
 * at once.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with the share progress / max drawn over it as an arc.
 */
public class RoundProgressBar extends View {
    private int max = 100;
    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        // This does not redraw. The new max shows at the next setProgress or redraw.
        this.max = max;
    }

    /** Called on the UI thread. */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of 120 gives a 10 px stroke and a ring from 10 to 110, so the half of the stroke
        // outside the ring stays inside the view.
        float stroke = getWidth() / 12f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        // Starts at -90 degrees, the top of the ring. A progress of 30 out of 100 sweeps 108
        // degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
