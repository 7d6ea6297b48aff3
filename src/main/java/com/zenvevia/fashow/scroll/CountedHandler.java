/*
 * Debounces delayed work on an Android Handler. Each sendDelayed raises a pending count, each
 * delivered message lowers it, and onCountReached runs only when the count falls back to zero.
 * With equal delays, three quick calls deliver three messages but fire the hook once, on the last.
 */
package com.zenvevia.fashow.scroll;

import android.os.Handler;
import android.os.Message;

/**
 * 用来对Handler信息进行计数的类。这个类比较简陋，不应该直接使用，使用者需要进行更多的封装。
 */
public abstract class CountedHandler extends Handler {
    private int pendingCount = 0;

    public final synchronized void increment() {
        pendingCount++;
    }

    public final void sendDelayed(long delayMillis) {
        increment();
        if (delayMillis <= 0) {
            sendEmptyMessage(0);
        } else {
            sendEmptyMessageDelayed(0, delayMillis);
        }
    }

    /**
     * count数到0时执行的任务。
     *
     * @param msg 触发延时任务的消息
     */
    protected abstract void onCountReached(Message msg);

    /**
     * Also drops every queued message, so none can later decrement the zeroed count.
     */
    public final synchronized void reset() {
        pendingCount = 0;
        removeCallbacksAndMessages(null);
    }

    @Override
    public final synchronized void handleMessage(Message msg) {
        super.handleMessage(msg);
        pendingCount--;
        if (pendingCount < 0) {
            throw new IllegalStateException("count数异常");
        }
        if (pendingCount == 0) {
            onCountReached(msg);
        }
    }
}
