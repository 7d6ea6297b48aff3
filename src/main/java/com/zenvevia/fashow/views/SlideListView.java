/*
 * All touch handling sits in dispatchTouchEvent, ahead of the list's own. A press notes the row
 * under the finger and the width of its R.id.delete child. A mostly horizontal move past the touch
 * slop becomes a slide that scrolls the row's content and keeps the events from the list, and
 * release snaps the row open or shut. openRow remembers the single open row, which slideBack or a
 * press on any other row closes.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.zenvevia.fashow.R;

/**
 * A list whose rows slide left under a horizontal drag to show their "delete" view. A row opens
 * when dragged past half of that view, and slideBack() closes it. Taps and vertical drags go to the
 * list as usual.
 */
public class SlideListView extends ListView {
    private final int touchSlop;
    private View touchedRow;
    /**
     * At most one row is open at a time, scrolled left by its delete view's width.
     */
    private View openRow;
    private int deleteWidth;
    private float downX, downY;
    private boolean sliding;

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void slideBack() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                int position = pointToPosition((int) downX, (int) downY);
                touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                View delete = touchedRow == null ? null : touchedRow.findViewById(R.id.delete);
                // A row without a delete view gets width 0 and never starts a slide.
                deleteWidth = delete == null ? 0 : delete.getWidth();
                // Pressing a different row closes the open one. Pressing the open row leaves it
                // open, so the slide can continue from there.
                if (openRow != null && openRow != touchedRow) {
                    slideBack();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - ev.getX();
                // dx is positive when the finger moves left. The slide starts only when the
                // horizontal move exceeds both the touch slop and the vertical move, so vertical
                // list scrolling still works.
                if (!sliding && deleteWidth > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    sliding = true;
                    // the row and the list let go of the press, so no click follows the slide
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (sliding) {
                    // An open row starts from deleteWidth. With 200 px, dragging it 50 px right
                    // gives dx -50 and a scroll of 150. The scroll is clamped to 0..deleteWidth.
                    float start = touchedRow == openRow ? deleteWidth : 0;
                    touchedRow.scrollTo((int) Math.max(0, Math.min(deleteWidth, start + dx)), 0);
                    // Returning true keeps the move from the list, so the list does not scroll
                    // during a slide.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    sliding = false;
                    // The row snaps open when scrolled past half the delete width (above 100 of
                    // 200 px) and shut otherwise.
                    boolean open = touchedRow.getScrollX() > deleteWidth / 2;
                    touchedRow.scrollTo(open ? deleteWidth : 0, 0);
                    openRow = open ? touchedRow : null;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
