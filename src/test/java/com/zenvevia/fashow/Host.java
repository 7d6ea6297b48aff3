/*
 * Drives the app under Robolectric the way a user or the app's screens would. connect and the
 * assertions rely on waitFor, which keeps running the main looper while the app's background
 * threads work, so posted callbacks are delivered before each check. storeText and storeAnimation
 * write directly to the app's stores so tests can start with saved content. drag replays a finger
 * path through a view's touch dispatch, and latestToast reads the text from the app's own toast
 * view.
 */
package com.zenvevia.fashow;

import com.zenvevia.fashow.bluetooth.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: what a user or a test does through the app, and waiting for it. */
public class Host {
    /** Connects the app to a panel stand-in as its scan screen does, and waits for the SW:ON it sends. */
    public static void connect(final com.zenvevia.fashow.stubs.LedPanel panel) throws Exception {
        // Connects to the panel's device address, then has the panel accept the connection.
        BluetoothLeService.getInstance().connect(panel.device.getAddress());
        panel.accept();
        waitFor(() -> panel.commands.contains("SW:ON"));
        // the app's queue clears 300 ms after the panel's answer
        Thread.sleep(400);
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads go on; fails
     * after ten seconds.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time. The condition is tested after each idle, so even a
        // condition that is already true costs one looper pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The 20 ms pause lets the app's own threads make progress between passes.
            Thread.sleep(20);
        }
    }

    /** The sending dialog closed on the panel's report with "Sent", and stays closed 11 s on, with no timeout. */
    public static void assertSentAndClosed(android.content.Context context) throws Exception {
        waitFor(() -> context.getString(R.string.send_ok).equals(latestToast()));
        org.junit.Assert.assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Advancing the looper's clock 11 s runs any message delayed by up to that long. The
        // dialog must still be closed afterwards, and the toast must be unchanged.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        org.junit.Assert.assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.junit.Assert.assertEquals(context.getString(R.string.send_ok), latestToast());
    }

    /** Stores a text as AddActivity saves one; checked as the list's tick marks it. */
    public static void storeText(String text, boolean checked) {
        com.zenvevia.fashow.db.TextInfoStore store = com.zenvevia.fashow.db.TextInfoStore.getInstance(RuntimeEnvironment.getApplication());
        com.zenvevia.fashow.models.DisplaySettings info = new com.zenvevia.fashow.models.DisplaySettings();
        info.setText(text);
        // Takes the store's next id so each stored text gets its own.
        info.setId(store.getNextId());
        info.setFontSize(16);
        // Language, mode, effect and speed are fixed; only the text and the checked flag vary.
        info.setLanguage(com.zenvevia.fashow.protocols.UnitCount.language1);
        info.setMode(com.zenvevia.fashow.protocols.UnitCount.special_type112);
        info.setEffect(com.zenvevia.fashow.protocols.UnitCount.special_type2220);
        info.setSpeed(1);
        info.setChecked(checked ? 1 : 0);
        store.insertTextInfo(info);
    }

    /** Saves an animation of the given frames as AddDrawingActivity does; returns its id. */
    public static int storeAnimation(byte[] flags, byte[]... frames) {
        com.zenvevia.fashow.db.AnimationDao dao = com.zenvevia.fashow.db.AnimationDao.getInstance(RuntimeEnvironment.getApplication());
        java.util.List<com.zenvevia.fashow.models.Packet> packets = new java.util.ArrayList<>();
        for (byte[] frame : frames) {
            com.zenvevia.fashow.models.Packet packet = new com.zenvevia.fashow.models.Packet();
            // If nextFrameId returns 7 each time, three frames get indices 7, 8 and 9 and totals
            // 0, 1 and 2, because total is set before the frame is added.
            packet.setIndex(dao.nextFrameId() + packets.size());
            packet.setTotal(packets.size());
            packet.setBody(frame);
            packet.setHeader(new byte[]{1});
            packets.add(packet);
        }
        com.zenvevia.fashow.models.PacketBatch batch = new com.zenvevia.fashow.models.PacketBatch();
        batch.setPackets(packets);
        batch.setName("");
        batch.setMode(com.zenvevia.fashow.protocols.UnitCount.special_type111);
        batch.setEffect(com.zenvevia.fashow.protocols.UnitCount.special_type2220);
        batch.setSpeed(1);
        batch.setSettingBytes(flags);
        dao.insertAnimation(batch);
        // The id is read from the last entry listAnimations returns, so this relies on that list
        // ending with the animation just inserted.
        java.util.List<com.zenvevia.fashow.models.PacketBatch> all = dao.listAnimations();
        return all.get(all.size() - 1).getPacketId();
    }

    /** A finger on a view: down at the first point, moves through the rest, up at the last. */
    public static void drag(android.view.View view, float... xy) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // xy holds x, y pairs. The first pair is the down, the last is the up, and the ones
            // between are moves. With a single pair, only a down is sent.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // Event times advance 2 ms per pair from now, since i grows by two each step.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now + i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The text of the latest toast; the app's toasts show it in their own view (MyToast). */
    public static String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns null when no toast has been shown. Otherwise it reads textView1 from the toast's
        // custom view.
        return toast == null ? null
                : ((android.widget.TextView) toast.getView().findViewById(R.id.textView1)).getText().toString();
    }
}
