/*
 * Keeps a SeekBar and a NestedScrollView in step on a 0 to 100 scale. Scrolling moves the bar
 * unless the user is dragging it or the content is under three screen heights, and dragging the
 * bar scrolls the view. Every progress change makes the bar visible and, outside a drag, queues a
 * delayed message on a CountedHandler so that only the last of a burst reaches onCountReached.
 */
package com.zenvevia.fashow.scroll;

import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.SeekBar;

/**
 * 和ScrollView关联的SeekBar
 */
public class SeekBarScrollBinder implements NestedScrollView.OnScrollChangeListener, SeekBar.OnSeekBarChangeListener {
    private final NestedScrollView scrollView;
    private final SeekBar seekBar;
    private final View childView;
    private boolean userDragging;
    private ScrollHideHandler hideHandler = new ScrollHideHandler(this);


    /**
     * Only the scroll view's first child at this moment is measured later, so binding needs that
     * child already in place.
     */
    private SeekBarScrollBinder(SeekBar seekBar, NestedScrollView scrollView) {
        this.seekBar = seekBar;
        this.scrollView = scrollView;
        this.childView = scrollView.getChildAt(0);
    }

    private int getChildHeight() {
        return childView.getHeight();
    }

    public static SeekBarScrollBinder bind(SeekBar seekBar, NestedScrollView scrollView) {
        // Must come before any scroll event, since onScrollChange reads the screen height and
        // ScreenMetrics throws until initialized.
        ScreenMetrics.init(seekBar.getContext().getApplicationContext());
       final SeekBarScrollBinder binder = new SeekBarScrollBinder(seekBar, scrollView);
        seekBar.setOnSeekBarChangeListener(binder);
        scrollView.setOnScrollChangeListener(binder);
        return binder;
    }


    private int getScrollRange() {
        return childView.getHeight() - scrollView.getHeight();
    }

    private void showScrollBar() {
        seekBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (userDragging) {
            return;
        }

        // 内容不足三屏高时不同步进度
        if (getChildHeight() < ScreenMetrics.getHeightPixels() * 3) {
            return;
        }


        final int scrollRange = getScrollRange();
        // Integer division truncates: with a range of 2000, scrollY 500 gives 25 and scrollY 1999
        // gives 99.
        final int seekBarProgress = scrollRange != 0 ? scrollY * 100 / scrollRange : 0;
        seekBar.setProgress(seekBarProgress);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showScrollBar();

        if (!userDragging) {
            hideHandler.scheduleHide();
        }
        // setProgress from onScrollChange arrives here with fromUser false, and returning keeps it
        // from scrolling the view again.
        if (!fromUser) {
            return;
        }
        // Maps back to pixels: progress 25 over a range of 2000 scrolls to 500.
        final int newScrollY = progress * getScrollRange() / 100;
        scrollView.scrollTo(0, newScrollY);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userDragging = true;
        // Drops pending messages, so nothing queued before the drag reaches the hook during it.
        hideHandler.reset();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userDragging = false;
        hideHandler.scheduleHide();
    }

    private static class ScrollHideHandler extends CountedHandler {
        private SeekBarScrollBinder binder;

        public ScrollHideHandler(SeekBarScrollBinder binder) {
            this.binder = binder;
        }

        @Override
        protected void onCountReached(Message msg) {
        }

        public void scheduleHide() {
            sendDelayed(1000);
        }
    }
}
