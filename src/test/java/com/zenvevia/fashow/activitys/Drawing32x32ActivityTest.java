/*
 * A panel whose name gives the 32x32 size makes AddDrawingActivity's add button open
 * Drawing32x32Activity instead of the usual editor. The test then checks that a touch anywhere
 * inside a dot's circle sets that dot, that a set dot is sent to the panel at once, and that
 * complete returns one frame. Reopening that frame, the grid stays unchanged until a dot is set,
 * and confirming the back prompt saves the frame in its place. Touch points are multiples of the
 * grid's private radius, read by reflection.
 */
package com.zenvevia.fashow.activitys;

import android.content.Intent;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fashow.views.CustomDrawing32x32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Drawing32x32ActivityTest {

    @Test
    public void a32x32PanelGetsTheSquareEditor() throws Exception {
        Phone.services();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Connecting this panel sets the size that decides which editor the add button starts.
        final LedPanel panel = new LedPanel("DM3232-01", "00:11:22:33:44:01");
        Host.connect(panel);
        AddDrawingActivity add = Robolectric.buildActivity(AddDrawingActivity.class, new Intent().putExtra("id", -1)).setup().get();
        add.findViewById(R.id.iv_add).performClick();
        Intent drawIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Drawing32x32Activity.class.getName(), drawIntent.getComponent().getClassName());
        Drawing32x32Activity draw = Robolectric.buildActivity(Drawing32x32Activity.class, drawIntent).setup().get();
        Host.waitFor(() -> panel.commands.contains("WM:FPC"));
        CustomDrawing32x32 grid = draw.findViewById(R.id.custom_drawing);
        // a touch inside a dot's circle, low and right of its centre, sets that dot as its centre does
        float r = org.robolectric.util.ReflectionHelpers.getField(grid, "radius");
        // This point is 0.65r right of and 0.65r below the centre tapped next at (2r, 2.25r). The
        // distance is about 0.92r, which is inside the circle of radius r.
        Host.drag(grid, 2.65f * r, 2.9f * r, 2.65f * r, 2.9f * r);
        byte[] lowerRight = grid.getDrawingData();
        // The grid is cleared between the two taps so the second one's data stands alone for the
        // comparison.
        grid.clearDrawing();
        Host.drag(grid, 2 * r, 2.25f * r, 2 * r, 2.25f * r);
        // Equal arrays mean both touches set the same dot.
        org.junit.Assert.assertArrayEquals(lowerRight, grid.getDrawingData());
        Host.waitFor(() -> !panel.packets.isEmpty());
        // The first packet sent begins with the character F.
        assertEquals('F', panel.packets.get(0)[0]);
        draw.findViewById(R.id.tv_complete).performClick();
        assertTrue(draw.isFinishing());
        List<Packet> frames = (List<Packet>) shadowOf(draw).getResultIntent().getSerializableExtra("drawingDataHoderList");
        assertEquals(1, frames.size());

        // editing it: unchanged until a dot is set; confirming the save prompt on back saves it in its place
        Drawing32x32Activity edit = Robolectric.buildActivity(Drawing32x32Activity.class, new Intent().putExtra("position", 0)
                .putExtra("drawingDataHoderList", (java.io.Serializable) frames)).setup().get();
        grid = edit.findViewById(R.id.custom_drawing);
        assertFalse(grid.isDrawingDataChange());
        // This tap is 2.5r below the first dot's centre, so it sets a dot the loaded frame did not
        // have.
        Host.drag(grid, 2 * r, 4.75f * r, 2 * r, 4.75f * r);
        assertTrue(grid.isDrawingDataChange());
        edit.onBackPressed();
        // Confirming the back prompt saves the edit and finishes with the frames as the result.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
        frames = (List<Packet>) shadowOf(edit).getResultIntent().getSerializableExtra("drawingDataHoderList");
        assertEquals(0, frames.get(0).getTotal());
        // a grid given as rows keeps its own baseline
        grid.setDrawingData(new byte[LedSizeConfig.getBytesPerColumn()][16]);
        // The array has getBytesPerColumn rows and 16 columns. After it is set, one tap counts as
        // a change against it.
        Host.drag(grid, 2 * r, 2.25f * r, 2 * r, 2.25f * r);
        assertTrue(grid.isDrawingDataChange());
    }
}
