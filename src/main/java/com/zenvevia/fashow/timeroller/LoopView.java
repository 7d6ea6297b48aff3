/*
 * onTouchEvent adds each finger movement to offset and redraws. onDraw places every item at the
 * centre plus offset plus its distance in rows from selected. On release, the offset becomes a
 * whole number of rows, selected moves by that many and is clamped, offset returns to zero, and
 * the listener is told the index.
 */
package com.zenvevia.fashow.timeroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: shows the visible items centred on the selected one. A vertical drag moves the
 * wheel; on release it settles on the nearest item and reports its index.
 */
public class LoopView extends View {
    private List<String> items = new ArrayList<>();
    private int visibleCount = 5;
    private int selected;
    // how far the wheel is dragged, in pixels; positive when dragged down
    private float offset;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemSelectedListener listener;

    public LoopView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setItems(List<String> items, int visible) {
        this.items = items;
        this.visibleCount = visible;
        invalidate();
    }

    public void setInitPosition(int position) {
        // The position is not clamped. An index outside the list shows no item in white until a
        // release clamps it.
        selected = position;
        offset = 0;
        invalidate();
    }

    public void setTextSize(float size) {
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        // Before layout the height is 0, so twice the text size is used instead. After layout the
        // height is split among visibleCount rows, so 200 px and 5 rows give 40 px.
        return getHeight() > 0 ? (float) getHeight() / visibleCount : paint.getTextSize() * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f + offset;
        for (int i = 0; i < items.size(); i++) {
            float y = centerY + (i - selected) * itemHeight;
            // Items more than one row beyond either edge are skipped. Partly visible items are
            // still drawn.
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            paint.setColor(i == selected ? Color.WHITE : Color.GRAY);
            // ascent is negative, so subtracting half of ascent plus descent lowers the baseline
            // until the glyphs are centred on y.
            canvas.drawText(items.get(i), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dragging down shows earlier items. With 40 px rows, an offset of 90 rounds to 2
                // and selected drops by 2. The result is clamped to the list, and an empty list
                // ends at 0.
                int moved = Math.round(offset / itemHeight());
                selected = Math.max(0, Math.min(items.size() - 1, selected - moved));
                offset = 0;
                invalidate();
                // This runs on every release, including a tap that leaves the index unchanged.
                if (listener != null) {
                    listener.onItemSelected(selected);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
