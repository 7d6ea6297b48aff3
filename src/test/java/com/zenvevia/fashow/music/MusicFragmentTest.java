/*
 * Runs the music tab against a stub panel and a local download server. The scan keeps three of
 * four songs, and playing switches the panel to music mode. FFT captures from the real Visualizer
 * reach the panel as 12-byte bar packets, and progress shows as minutes:seconds. Next and previous
 * wrap around, and the play mode cycles back to loop. Stopping restores the panel's play mode, and
 * a seek made while stopped applies on the next play. The list popup switches between local and
 * hot lists and ignores a hot answer that arrives late. After unbinding, playback calls have no
 * effect.
 */
package com.zenvevia.fashow.music;

import android.Manifest;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.fragments.MusicFragment;
import com.zenvevia.fashow.network.HttpManager;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fashow.stubs.Songs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    /**
     * Returns the drawable resource the image view's background was inflated from, so selector
     * states can be compared with R.drawable ids.
     */
    private static int background(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void scanPlayPanelBarsControlsProgressAndLists() throws Exception {
        // The hot song list is fetched from this local server.
        HttpManager.downloadsHost = new DownloadServer("downloads.example").address();
        Phone.services();
        // Songs are given as path and duration pairs. The scan keeps three of them and drops the
        // 60-second one, as the later b.mp3 at index 1 shows.
        Phone.songs("/sdcard/Music/a.mp3", 150000L, "/sdcard/Music/short.mp3", 60000L,
                "/sdcard/Music/b.mp3", 240000L, "/sdcard/Music/c.mp3", 121000L);
        // Storage and audio-record permissions are granted before MainActivity is built, so the
        // scan and the visualizer can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LedPanel panel = new LedPanel("DM1248-01", "00:11:22:33:44:01");
        Host.connect(panel);

        main.findViewById(R.id.ly_tab_menu_music).performClick();
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MusicFragment);
        MusicManager music = MusicManager.getInstance();
        assertEquals(3, music.getSongs().size());
        assertEquals("a.mp3", music.getSongs().get(0).getName());

        // Waits for the scan's cursor to close so the song list is complete before playback.
        Host.waitFor(() -> Songs.last.isClosed());

        // play: the panel goes to music mode, and captured FFT frames go to it as 12 bars
        main.findViewById(R.id.iv_main).performClick();
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.music_stop_selector, background(main, R.id.iv_main));
        // WM:FMA is the command that puts the panel into music mode.
        Host.waitFor(() -> panel.commands.contains("WM:FMA"));
        // Reflection reaches the service's Visualizer so the test can feed it FFT data.
        MusicPlayerService service = ReflectionHelpers.getField(music, "service");
        Visualizer visualizer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "visualizer"), "visualizer");
        assertTrue(visualizer.getEnabled());
        ((ShadowVisualizer) shadowOf(visualizer)).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // A single nonzero FFT byte is enough to give the bars a non-floor value.
                fft[9] = 60;
                return Visualizer.SUCCESS;
            }
        });
        ((ShadowVisualizer) shadowOf(visualizer)).triggerDataCapture();
        // A 12-byte packet is one frame of bars reaching the panel.
        Host.waitFor(() -> !panel.packets.isEmpty() && panel.packets.get(panel.packets.size() - 1).length == 12);

        // progress each second, in minutes:seconds
        Host.waitFor(() -> ((TextView) main.findViewById(R.id.tv_time)).getText().toString().equals("02:30"));
        assertEquals("a.mp3", ((TextView) main.findViewById(R.id.tv_music_name)).getText().toString());

        // next and previous wrap around
        main.findViewById(R.id.iv_last_song).performClick();
        assertEquals(2, music.getCurrentIndex());
        main.findViewById(R.id.iv_next_song).performClick();
        assertEquals(0, music.getCurrentIndex());

        // the play mode cycles loop, single, random
        main.findViewById(R.id.iv_play_modle).performClick();
        assertEquals(R.drawable.music_single_selector, background(main, R.id.iv_play_modle));
        main.findViewById(R.id.iv_play_modle).performClick();
        // Three clicks go loop, single, random and back to loop, mode 0.
        main.findViewById(R.id.iv_play_modle).performClick();
        assertEquals(0, music.getPlayMode());
        assertEquals(R.drawable.music_loop_selector, background(main, R.id.iv_play_modle));

        // stop: the panel goes back to play mode; a seek while stopped applies on the next play
        main.findViewById(R.id.iv_main).performClick();
        assertFalse(music.isPlaying());
        // Advancing the looper by 700 ms lets the delayed switch back to WM:PT run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Host.waitFor(() -> panel.commands.get(panel.commands.size() - 1).equals("WM:PT"));
        SeekBar seek = main.findViewById(R.id.seekbar_progress);
        // 50 on the bar is shown as 01:15, half of 02:30.
        seek.setProgress(50);
        assertEquals("01:15", ((TextView) main.findViewById(R.id.tv_progress)).getText().toString());
        // The seek is applied only when tracking stops, and only takes effect on the next play.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        main.findViewById(R.id.iv_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int position = music.getCurrentPosition();
        // The range starts at the 75 s seek point and allows for playback time passing before the
        // read.
        assertTrue("started from the middle: " + position, position >= 75000 && position < 105000);

        // the list popup: local songs, the server's hot list, refresh; a pick plays it
        main.findViewById(R.id.iv_music_list).performClick();
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final ListView tracks = popup.getContentView().findViewById(R.id.lv_musiclist);
        assertEquals(3, tracks.getAdapter().getCount());
        popup.getContentView().findViewById(R.id.rl_hot_list).performClick();
        // The server's hot list has two entries.
        Host.waitFor(() -> tracks.getAdapter().getCount() == 2);
        popup.getContentView().findViewById(R.id.rl_local_list).performClick();
        Host.waitFor(() -> tracks.getAdapter().getCount() == 3);
        // a hot list that comes after going back to the local tab is not shown
        popup.getContentView().findViewById(R.id.rl_hot_list).performClick();
        popup.getContentView().findViewById(R.id.rl_local_list).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tracks.getAdapter().getCount());
        // Refresh reloads the local list, which still holds three songs.
        popup.getContentView().findViewById(R.id.tv_refresh).performClick();
        Host.waitFor(() -> tracks.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The row view is built from the adapter and clicked directly, so this tests the row's own
        // listener.
        tracks.getAdapter().getView(1, null, tracks).performClick();
        assertEquals(1, music.getCurrentIndex());
        assertEquals("b.mp3", ((TextView) main.findViewById(R.id.tv_music_name)).getText().toString());

        // once the app has unbound the player (as it does when it closes), calls reach it no more
        MusicManager.unbindService(main);
        // After unbindService the manager no longer reaches the player, so play leaves isPlaying
        // false.
        music.play();
        assertFalse(music.isPlaying());
    }
}
