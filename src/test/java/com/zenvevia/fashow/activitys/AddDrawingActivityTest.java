/*
 * Covers building a dot-drawing animation for a panel whose name gives the 12x48 size.
 * AddDrawingActivity gathers frames drawn in DrawingActivity and settings from
 * AnimationSettingActivity, then saves them as a PacketBatch through AnimationDao. Frames pass
 * between activities as a serialized List<Packet> under the extra drawingDataHoderList. Results
 * are handed back with receiveResult, because activities built one at a time by Robolectric are
 * not linked to each other. The LedPanel records text commands and raw packets, and checks on it
 * go through Host.waitFor. State carries forward: the frames from the first editor feed the later
 * edit, and the stored row stays in the DAO across sections.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.db.AnimationDao;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fashow.views.CustomDrawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDrawingActivityTest {

    /**
     * Returns true when every byte of the grid's data is 0, meaning no dot is set; an empty array
     * also counts as blank.
     */
    private static boolean blank(CustomDrawing grid) {
        for (byte b : grid.getDrawingData()) {
            if (b != 0) return false;
        }
        return true;
    }

    private static void confirm() {
        // Accepts whichever dialog was shown last, so it must be called straight after the action
        // that opened the prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_confirm).performClick();
    }

    /**
     * Same wheel handling as pick in AddActivityTest with last set to true: the row takes the last
     * item of its list.
     */
    private static void pickLast(Activity activity, int row) {
        activity.findViewById(row).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Host.drag(((ViewGroup) popup.getContentView().findViewById(R.id.rl_loopview)).getChildAt(0), 50, 1000, 50, -3000, 50, -3000);
        popup.getContentView().findViewById(R.id.lr_confirm).performClick();
    }

    /** Adds one drawing through the editor, as the add button does; returns the editor's list. */
    private static List<Packet> drawOne(List<Packet> list) {
        // Position -1 asks the editor to add a new frame. The tap at (3,3) sets the first dot, and
        // complete returns the input list with the new frame added. That is why chaining two calls
        // turns one frame into three.
        DrawingActivity draw = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("position", -1)
                .putExtra("drawingDataHoderList", (Serializable) list)).setup().get();
        Host.drag(draw.findViewById(R.id.custom_drawing), 3, 3, 3, 3);
        draw.findViewById(R.id.tv_complete).performClick();
        return (List<Packet>) shadowOf(draw).getResultIntent().getSerializableExtra("drawingDataHoderList");
    }

    @Test
    public void drawSettingsSaveEditAndBack() throws Exception {
        Phone.services();
        Robolectric.buildActivity(MainActivity.class).setup();
        final LedPanel panel = new LedPanel("DM1248-01", "00:11:22:33:44:01");
        Host.connect(panel);
        // Connecting sets the current panel size. Grid sizes and packet counts below are read from
        // LedSizeConfig, so they follow whatever size was set here.
        assertEquals(LedSizeConfig.SIZE_12X48, LedSizeConfig.getCurrentSize());
        AnimationDao dao = AnimationDao.getInstance(RuntimeEnvironment.getApplication());

        AddDrawingActivity add = Robolectric.buildActivity(AddDrawingActivity.class,
                new Intent().putExtra("id", -1)).setup().get();
        // An id of -1 opens a new animation. The add button starts the editor for a result, which
        // is why getNextStartedActivityForResult is used.
        add.findViewById(R.id.iv_add).performClick();
        Intent drawIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(DrawingActivity.class.getName(), drawIntent.getComponent().getClassName());

        // the drawing editor: preview mode on entry, strokes sent live
        ActivityController<DrawingActivity> editor = Robolectric.buildActivity(DrawingActivity.class, drawIntent).setup();
        DrawingActivity draw = editor.get();
        // Strokes are checked only after the editor's entry command has reached the panel.
        Host.waitFor(() -> panel.commands.contains("WM:FPC"));
        CustomDrawing grid = draw.findViewById(R.id.custom_drawing);
        // A drag that starts and ends at the same point acts as a tap on the dot under it.
        Host.drag(grid, 3, 3, 3, 3);
        assertFalse(blank(grid));
        Host.waitFor(() -> !panel.packets.isEmpty());
        // The newest packet is the one the tap produced. Only its first and third bytes are
        // checked, as the characters F and C.
        byte[] stroke = panel.packets.get(panel.packets.size() - 1);
        assertEquals('F', stroke[0]);
        assertEquals('C', stroke[2]);
        draw.findViewById(R.id.iv_eraser).performClick();
        // The private radius is read by reflection so that the touch points below scale with the
        // grid instead of using fixed pixels.
        float r = ReflectionHelpers.getField(grid, "radius");
        Host.drag(grid, 2.65f * r, 2.9f * r, 2.65f * r, 2.9f * r); // inside the same dot, low and right
        // Blank proves the eraser's off-centre touch reached the same dot the paint tap at (3,3)
        // had set.
        assertTrue(blank(grid));
        draw.findViewById(R.id.iv_paint).performClick();
        Host.drag(grid, 3, 3, 3, 3);
        // Clearing the whole grid asks for confirmation first, so the grid is blank only after
        // confirm().
        draw.findViewById(R.id.tv_eliminate).performClick();
        confirm();
        assertTrue(blank(grid));
        // Packets are signed bytes, so 255 must be cast: an uncast byte of -1 widens to the int -1
        // and would never equal 255.
        Host.waitFor(() -> panel.packets.get(panel.packets.size() - 1)[3] == (byte) 255);
        // A dot is set again so the preview and the completed frame have data, which the check of
        // mDataLen > 0 depends on.
        Host.drag(grid, 3, 3, 3, 3);
        draw.findViewById(R.id.rl_preview).performClick();
        Intent preview = shadowOf(draw).getNextStartedActivity();
        assertEquals(CustomDrawingPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // getIntExtra falls back to 0, so a value above 0 also proves the extra was set.
        assertTrue(preview.getIntExtra("mDataLen", 0) > 0);
        Robolectric.buildActivity(CustomDrawingPreviewActivity.class, preview).setup();
        draw.findViewById(R.id.tv_complete).performClick();
        assertTrue(draw.isFinishing());
        Intent drawn = shadowOf(draw).getResultIntent();
        List<Packet> frames = (List<Packet>) drawn.getSerializableExtra("drawingDataHoderList");
        assertEquals(1, frames.size());
        assertNotNull(frames.get(0).getHeader());
        // The editor is taken through pause, stop and destroy. The main looper's clock is then
        // moved 300 ms so delayed posts run, after which the panel's last command must be WM:PT.
        editor.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.waitFor(() -> panel.commands.get(panel.commands.size() - 1).equals("WM:PT"));

        // an edited drawing is sent to the panel once it reports preview mode: one FPC packet a byte row
        final int before = panel.packets.size();
        // before is read ahead of this launch so that only the packets this editor sends are
        // counted. Position 0 opens the single frame for editing.
        Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("position", 0)
                .putExtra("drawingDataHoderList", (Serializable) frames)).setup();
        // Exactly getBytesPerColumn packets arrive, one per byte row, and no others.
        Host.waitFor(() -> panel.packets.size() == before + LedSizeConfig.getBytesPerColumn());
        assertEquals(5, panel.packets.get(panel.packets.size() - 1)[3]);

        // The first editor's result is handed to AddDrawingActivity by hand. The list then holds
        // that one frame plus its footer view.
        shadowOf(add).receiveResult(drawIntent, Activity.RESULT_OK, drawn);
        ListView drawings = add.findViewById(R.id.mylistview);
        assertEquals(1 + 1, drawings.getAdapter().getCount()); // and the footer

        // device flags
        add.findViewById(R.id.rl_setting).performClick();
        Intent settings = shadowOf(add).getNextStartedActivityForResult().intent;
        AnimationSettingActivity flags = Robolectric.buildActivity(AnimationSettingActivity.class, settings).setup().get();
        // Two flags are toggled; the same pair shows up as the two 1 bytes in the saved setting
        // bytes.
        flags.findViewById(R.id.rl_device1_x).performClick();
        flags.findViewById(R.id.rl_device2_reverse).performClick();
        assertEquals(View.VISIBLE, flags.findViewById(R.id.iv_device2_reverse).getVisibility());
        flags.findViewById(R.id.rl_back).performClick();
        // The settings screen's own result is handed back, so the flags reach the animation being
        // built.
        shadowOf(add).receiveResult(settings, Activity.RESULT_OK, shadowOf(flags).getResultIntent());

        pickLast(add, R.id.lr_mode);
        pickLast(add, R.id.lr_effects);
        SeekBar speed = add.findViewById(R.id.seekbar_speed);
        speed.setProgress(45);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // On release, 45 snaps to 52, which is saved as speed 3.
        assertEquals(52, speed.getProgress());
        add.findViewById(R.id.lr_save).performClick();
        assertTrue(add.isFinishing());
        List<PacketBatch> saved = dao.listAnimations();
        assertEquals(1, saved.size());
        PacketBatch animation = saved.get(0);
        assertEquals(UnitCount.special_type116, animation.getMode());
        assertEquals(UnitCount.special_type2232, animation.getEffect());
        assertEquals(3, animation.getSpeed());
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 1}, animation.getSettingBytes());
        // The stored frame carries exactly the body the editor returned.
        assertArrayEquals(frames.get(0).getBody(), animation.getPackets().get(0).getBody());

        // editing: two more drawings, saved to the same row
        AddDrawingActivity edit = Robolectric.buildActivity(AddDrawingActivity.class,
                new Intent().putExtra("id", animation.getPacketId())).setup().get();
        // Opening by packet id loads the stored mode, shown through the same UnitCount label
        // lookup.
        assertEquals(UnitCount.getDaoString(edit, UnitCount.special_type116), ((TextView) edit.findViewById(R.id.tv_mode)).getText().toString());
        List<Packet> three = drawOne(drawOne(animation.getPackets())); // two drawings added in one visit
        Intent back = new Intent().putExtra("drawingDataHoderList", (Serializable) three);
        // The three frames are handed back as if the editor had returned them.
        shadowOf(edit).receiveResult(new Intent(edit, DrawingActivity.class), Activity.RESULT_OK, back);
        // With unsaved frames, back asks is_modify instead of leaving. The prompt is left open and
        // save is pressed directly.
        edit.findViewById(R.id.rl_back).performClick();
        assertEquals(edit.getString(R.string.is_modify), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        edit.findViewById(R.id.lr_save).performClick();
        saved = dao.listAnimations();
        assertEquals(1, saved.size());
        // Same packet id and still one row, so the edit overwrote the stored animation in place.
        assertEquals(animation.getPacketId(), saved.get(0).getPacketId());
        assertEquals(3, saved.get(0).getPackets().size());
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 1}, saved.get(0).getSettingBytes()); // the flags, settings not opened

        // eight drawings hide the add button; deleting one shows it again
        AddDrawingActivity full = Robolectric.buildActivity(AddDrawingActivity.class, new Intent().putExtra("id", -1)).setup().get();
        // Eight copies of one frame reach the limit at which the add button is hidden.
        List<Packet> eight = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            eight.add(three.get(2));
        }
        shadowOf(full).receiveResult(new Intent(full, DrawingActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("drawingDataHoderList", (Serializable) eight));
        assertEquals(View.GONE, full.findViewById(R.id.iv_add).getVisibility());
        // The ListView creates its rows only at layout, and getChildAt(0) would be null before the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) full.findViewById(R.id.mylistview)).getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(View.VISIBLE, full.findViewById(R.id.iv_add).getVisibility());
        // A new animation that has frames asks is_save on back, rather than the is_modify asked
        // when editing.
        full.findViewById(R.id.rl_back).performClick();
        assertEquals(full.getString(R.string.is_save), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());

        // a stored drawing is unchanged until touched; back then asks to save, and confirming saves it in its place
        DrawingActivity again = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("position", 1)
                .putExtra("drawingDataHoderList", (Serializable) three)).setup().get();
        CustomDrawing loaded = again.findViewById(R.id.custom_drawing);
        assertFalse(loaded.isDrawingDataChange());
        // The tap is 5 radii below the first dot, which sets a dot and so marks the loaded frame
        // as changed.
        Host.drag(loaded, 3, 3 + 5 * r, 3, 3 + 5 * r);
        assertTrue(loaded.isDrawingDataChange());
        again.onBackPressed();
        confirm();
        // Confirming the back prompt saves and finishes. The edited frame comes back at index 1,
        // its own place in the list.
        assertTrue(again.isFinishing());
        List<Packet> resaved = (List<Packet>) shadowOf(again).getResultIntent().getSerializableExtra("drawingDataHoderList");
        assertEquals(1, resaved.get(1).getTotal());
        // a grid given as rows keeps its own baseline
        loaded.setDrawingData(new byte[LedSizeConfig.getBytesPerColumn()][LedSizeConfig.getCharWidth()]);
        // The baseline is the all-zero array just given to the grid, so one tap already counts as
        // a change.
        Host.drag(loaded, 3, 3, 3, 3);
        assertTrue(loaded.isDrawingDataChange());

        // complete with no drawing to edit leaves the button usable; an animation no longer stored opens as a new one
        DrawingActivity none = Robolectric.buildActivity(DrawingActivity.class, new Intent().putExtra("position", 0)
                .putExtra("drawingDataHoderList", new ArrayList<Packet>())).setup().get();
        // Position 0 in an empty list has no frame to edit. Complete must then leave the button
        // enabled and visible rather than stuck.
        none.findViewById(R.id.tv_complete).performClick();
        assertTrue(none.findViewById(R.id.tv_complete).isEnabled());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_complete).getVisibility());
        // Id 999 is not stored; setup() has to finish without throwing.
        Robolectric.buildActivity(AddDrawingActivity.class, new Intent().putExtra("id", 999)).setup();
    }
}
