/*
 * Tests two rules without the UI. AudioVisualizer turns 128-byte FFT captures into 12 bars with a
 * floor of 1 that fall one step per frame. MusicPlayerService picks the next track on completion
 * according to the play mode and clamps a start index past the end. It also stops progress
 * broadcasts when a track cannot be opened, and releases the MediaPlayer and Visualizer on
 * destroy.
 */
package com.zenvevia.fashow.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;

import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visualizer's FFT to 12 bars, and the player's completion by mode. */
@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {

    @Test
    public void fftFramesBecomeTwelveBarsThatFallSlowly() {
        final List<byte[]> frames = new ArrayList<>();
        AudioVisualizer visualizer = new AudioVisualizer(null);
        visualizer.setListener(new AudioVisualizer.VisualizerListener() {
            @Override
            public void onBarsUpdated(byte[] bars) {
                frames.add(bars.clone());
            }
        });
        visualizer.start();
        // A silent frame gives every bar the floor value 1.
        visualizer.onFftDataCapture(null, new byte[128], 44100);
        byte[] loud = new byte[128];
        // Visualizer FFT data holds real and imaginary parts in pairs, so byte 6 is the real part
        // of bin 3.
        loud[6] = 40; // bin 3, the fifth bar from the left
        visualizer.onFftDataCapture(null, loud, 44100);
        visualizer.onFftDataCapture(null, new byte[128], 44100);
        byte[] ones = new byte[12];
        Arrays.fill(ones, (byte) 1);
        assertArrayEquals(ones, frames.get(0));
        // The loud frame lifts bar 5 to 13 and also raises bar 0 to 2.
        assertEquals(13, frames.get(1)[5]);
        assertEquals(2, frames.get(1)[0]);
        // The next silent frame lets bar 5 fall by only one, 13 to 12, while bar 0 drops back to
        // the floor.
        assertEquals(12, frames.get(2)[5]);
        assertEquals(1, frames.get(2)[0]);
    }

    @Test
    public void completionByMode() throws Exception {
        // Three 180-second songs are registered so the service can open each path.
        Phone.songs("/m/a.mp3", 180000L, "/m/b.mp3", 180000L, "/m/c.mp3", 180000L);
        MusicPlayerService player = Robolectric.buildService(MusicPlayerService.class).create().get();
        List<MusicTrack> tracks = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            MusicTrack track = new MusicTrack();
            track.setName(name + ".mp3");
            track.setPath("/m/" + name + ".mp3");
            track.setDuration(180000);
            tracks.add(track);
        }
        // Starts at index 2, the last track, and begins playing.
        player.setPlaylist(2, tracks);
        assertTrue(player.isPlaying());
        // In loop mode, completion of the last track wraps to index 0.
        player.onCompletion(null); // loop: the next one, wrapping around
        assertEquals(0, player.getCurrentIndex());
        // Single mode replays the current track, so the index and name stay on a.mp3.
        player.setPlayMode(1); // single: the same again
        player.onCompletion(null);
        assertEquals(0, player.getCurrentIndex());
        assertEquals("a.mp3", player.getCurrentName());
        // A start index past the end is clamped to the last track, 2.
        player.setPlaylist(5, tracks); // past the end: the last one
        assertEquals(2, player.getCurrentIndex());

        // a track that can't be opened stops the last one's progress broadcasts
        ShadowMediaPlayer.addException(DataSource.toDataSource("/m/gone.mp3"), new IOException("deleted"));
        MusicTrack gone = new MusicTrack();
        gone.setName("gone.mp3");
        gone.setPath("/m/gone.mp3");
        player.setPlaylist(0, Arrays.asList(gone));
        final List<String> progress = new ArrayList<>();
        // The receiver listens for the action the service uses for progress.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getAction());
            }
        }, new IntentFilter("Speed_of_progress"));
        // More than a second passes, long enough for a progress broadcast to have fired had the
        // timer kept running.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isEmpty());

        // destroyed while stopped: the player and the visualizer are released
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        Visualizer effect = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "visualizer"), "visualizer");
        player.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
        // A released Visualizer throws IllegalStateException on use.
        assertThrows(IllegalStateException.class, effect::getEnabled);
    }
}
