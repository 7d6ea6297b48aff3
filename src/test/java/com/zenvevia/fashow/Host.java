package com.zenvevia.fashow;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.zenvevia.fashow.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to its caller: bindService creates the app's
 * services, as Android's BIND_AUTO_CREATE does, and hands their binders to the app.
 */
public class Host {
    public static void services() {
        bind(BluetoothLeService.class);
    }

    /**
     * The phone's media library: songs (path, duration in ms) in MediaStore's audio table, each
     * playable by the media player; then the app's music service can be bound.
     */
    public static void songs(Object... pathsAndDurations) {
        final java.util.List<Object[]> rows = new java.util.ArrayList<>();
        for (int i = 0; i < pathsAndDurations.length; i += 2) {
            rows.add(new Object[]{pathsAndDurations[i], pathsAndDurations[i + 1]});
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource((String) pathsAndDurations[i]),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(((Long) pathsAndDurations[i + 1]).intValue(), 0));
        }
        Songs.rows = rows;
        Robolectric.setupContentProvider(Songs.class, "media");
        bind(com.zenvevia.fashow.music.MusicPlayerService.class);
    }

    /** The phone's media library, as a provider of MediaStore's audio table. */
    public static class Songs extends android.content.ContentProvider {
        static java.util.List<Object[]> rows;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{
                    android.provider.MediaStore.Audio.Media.DATA, android.provider.MediaStore.Audio.Media.DURATION});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Connects the app to a panel stand-in as its scan screen does, and waits for the SW:ON it sends. */
    public static void connect(final com.zenvevia.fashow.stubs.LedPanel panel) throws Exception {
        BluetoothLeService.getInstance().connect(panel.device.getAddress());
        panel.accept();
        waitFor(() -> panel.commands.contains("SW:ON"));
        // the panel's answer and the write's completion come on the app's thread; its queue clears 300 ms later
        Thread.sleep(400);
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads go on; fails
     * after ten seconds.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Stores a text as AddActivity saves one; checked as the list's tick marks it. */
    public static void storeText(String text, boolean checked) {
        com.zenvevia.fashow.db.TextInfoStore store = com.zenvevia.fashow.db.TextInfoStore.getInstance(RuntimeEnvironment.getApplication());
        com.zenvevia.fashow.models.DisplaySettings info = new com.zenvevia.fashow.models.DisplaySettings();
        info.setText(text);
        info.setRed(store.getNextId());
        info.setWidth(16);
        info.setGreen(com.zenvevia.fashow.protocols.UnitCount.language1);
        info.setBlue(com.zenvevia.fashow.protocols.UnitCount.special_type112);
        info.setDirection(com.zenvevia.fashow.protocols.UnitCount.special_type2220);
        info.setRepeat(1);
        info.setSpeed(checked ? 1 : 0);
        store.insertTextInfo(info);
    }

    /** Saves an animation of the given frames as AddDrawingActivity does; returns its id. */
    public static int storeAnimation(byte[] flags, byte[]... frames) {
        com.zenvevia.fashow.db.AnimationDao dao = com.zenvevia.fashow.db.AnimationDao.getInstance(RuntimeEnvironment.getApplication());
        java.util.List<com.zenvevia.fashow.models.Packet> packets = new java.util.ArrayList<>();
        for (byte[] frame : frames) {
            com.zenvevia.fashow.models.Packet packet = new com.zenvevia.fashow.models.Packet();
            packet.setIndex(dao.nextFrameId() + packets.size());
            packet.setTotal(packets.size());
            packet.setBody(frame);
            packet.setHeader(new byte[]{1});
            packets.add(packet);
        }
        com.zenvevia.fashow.models.PacketBatch batch = new com.zenvevia.fashow.models.PacketBatch();
        batch.setPackets(packets);
        batch.setName("");
        batch.setPacketSize(com.zenvevia.fashow.protocols.UnitCount.special_type111);
        batch.setTotalCount(com.zenvevia.fashow.protocols.UnitCount.special_type2220);
        batch.setRetries(1);
        batch.setMac(flags);
        dao.insertAnimation(batch);
        java.util.List<com.zenvevia.fashow.models.PacketBatch> all = dao.listAnimations();
        return all.get(all.size() - 1).getPacketId();
    }

    /** A finger on a view: down at the first point, moves through the rest, up at the last. */
    public static void drag(android.view.View view, float... xy) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now + i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The text of the latest toast; the app's toasts show it in their own view (MyToast). */
    public static String latestToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null
                : ((android.widget.TextView) toast.getView().findViewById(R.id.textView1)).getText().toString();
    }

    private static void bind(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
