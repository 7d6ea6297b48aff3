/*
 * Covers the pattern list with two stub panels connected. Two animations are saved, and the list
 * shows them above 12 presets. Ticking too many rows toasts length_out, and presets refuse both
 * delete and modify. Deleting a saved row leaves one row, and tapping a row or the add button
 * starts the drawing editor. A send then delivers seven messages to each panel, same-sized but
 * with different bytes. Panel connection order matters: the second panel connects after the tab is
 * open, so the list reloads with its listeners.
 */
package com.zenvevia.fashow.fragments;

import android.os.Looper;
import android.widget.ListView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.AddDrawingActivity;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.db.AnimationDao;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The very tall screen qualifier lets every one of the 14 rows be laid out, so getChildAt up to 13
 * returns a real row view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class DrawingListFragmentTest {

    @Test
    public void listPresetsRulesAddAndSendPairs() throws Exception {
        // Both saved animations share one 72-byte frame whose only nonzero byte is at index 10.
        byte[] frame = new byte[72];
        frame[10] = (byte) 0xF0;
        com.zenvevia.fashow.presets.LedSizeConfig.setSizeFromCode(org.robolectric.RuntimeEnvironment.getApplication(), "DM1248-00");
        // The six leading bytes are the per-panel flags, three per panel. This one is 1,0,0 and
        // 0,1,0 as the later comment reads them; the second animation's flags are all zero.
        Host.storeAnimation(new byte[]{1, 0, 0, 0, 1, 0}, frame);
        Host.storeAnimation(new byte[6], frame);
        Phone.services();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LedPanel left = new LedPanel("DM1248-01", "00:11:22:33:44:01");
        final LedPanel right = new LedPanel("DM1248-02", "00:11:22:33:44:02");
        Host.connect(left);
        main.findViewById(R.id.ly_tab_menu_pattern).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.connect(right); // the list reloads, with its listeners
        // Idling runs the reload the second connection queued, so the adapter read below sees the
        // new list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.mylistview);
        // Two saved animations plus the 12 built-in presets.
        assertEquals(2 + 12, list.getAdapter().getCount());

        // Nine ticks cross the limit on how many rows a send may carry, and the last tick is
        // refused with length_out.
        for (int i = 0; i < 9; i++) {
            list.getChildAt(i).findViewById(R.id.rl_ischek).performClick();
        }
        assertEquals(main.getString(R.string.length_out), Host.latestToast());

        // Row 13 is a preset, so both delete and tap-to-edit are refused with their own toasts.
        list.getChildAt(13).findViewById(R.id.delete).performClick();
        assertEquals(main.getString(R.string.no_delete), Host.latestToast());
        shadowOf(list).performItemClick(13);
        assertEquals(main.getString(R.string.no_modify), Host.latestToast());
        // Saved rows are listed newest first, so row 0 is the second animation stored.
        list.getChildAt(0).findViewById(R.id.delete).performClick(); // the one saved last
        assertEquals(1, AnimationDao.getInstance(main).listAnimations().size());
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter count changes only after the main looper runs the reload the delete queued.
        assertEquals(1 + 12, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        assertEquals(AddDrawingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rl_add).performClick();
        // The add button starts the editor with -1 as the id extra, unlike a row tap on an
        // existing animation.
        assertEquals(-1, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));

        // the saved animation (flags 1,0,0 for panel 1, 0,1,0 for panel 2) and six presets are ticked: a message each
        main.findViewById(R.id.iv_main).performClick();
        // Seven per panel: the remaining saved animation plus the six ticked presets.
        Host.waitFor(() -> left.messages.size() == 7 && right.messages.size() == 7);
        Host.assertSentAndClosed(main);
        byte[] one = left.messages.get(0), two = right.messages.get(0);
        assertEquals('L', one[0]);
        assertEquals(one.length, two.length);
        // Equal lengths but different bytes, because each panel's message is built with its own
        // flags.
        assertFalse(Arrays.equals(one, two));
    }
}
