package com.zenvevia.fashow.activitys;

import android.content.Intent;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fashow.views.CustomDrawing32x32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Drawing32x32ActivityTest {

    @Test
    public void a32x32PanelGetsTheSquareEditor() throws Exception {
        Phone.services();
        Robolectric.buildActivity(MainActivity.class).setup();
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
        Host.drag(grid, 2.65f * r, 2.9f * r, 2.65f * r, 2.9f * r);
        byte[] lowerRight = grid.getDrawingData();
        grid.clearDrawing();
        Host.drag(grid, 2 * r, 2.25f * r, 2 * r, 2.25f * r);
        org.junit.Assert.assertArrayEquals(lowerRight, grid.getDrawingData());
        Host.waitFor(() -> !panel.packets.isEmpty());
        assertEquals('F', panel.packets.get(0)[0]);
        draw.findViewById(R.id.tv_complete).performClick();
        assertTrue(draw.isFinishing());
        List<Packet> frames = (List<Packet>) shadowOf(draw).getResultIntent().getSerializableExtra("drawingDataHoderList");
        assertEquals(1, frames.size());
    }
}
