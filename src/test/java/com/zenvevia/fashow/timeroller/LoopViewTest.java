package com.zenvevia.fashow.timeroller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoopViewTest {
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragSettlesOnTheNearestItemAndReportsIt() {
        LoopView wheel = new LoopView(RuntimeEnvironment.getApplication());
        wheel.setItems(Arrays.asList("a", "b", "c", "d", "e", "f"), 5);
        wheel.setInitPosition(1);
        wheel.layout(0, 0, 100, 250); // five items of 50 px
        final int[] reported = {-1};
        wheel.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                reported[0] = index;
            }
        });
        // up by 110 px: two items and a little, settles on item 3
        touch(wheel, MotionEvent.ACTION_DOWN, 200);
        touch(wheel, MotionEvent.ACTION_MOVE, 150);
        touch(wheel, MotionEvent.ACTION_MOVE, 90);
        touch(wheel, MotionEvent.ACTION_UP, 90);
        assertEquals(3, reported[0]);
        // down past the first item stops at item 0
        touch(wheel, MotionEvent.ACTION_DOWN, 0);
        touch(wheel, MotionEvent.ACTION_MOVE, 240);
        touch(wheel, MotionEvent.ACTION_UP, 240);
        assertEquals(0, reported[0]);
    }
}
