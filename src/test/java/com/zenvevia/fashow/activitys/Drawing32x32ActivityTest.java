package com.zenvevia.fashow.activitys;

import android.content.Intent;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.stubs.LedPanel;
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
        Host.services();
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
        Host.drag(grid, 3, 3, 3, 3);
        Host.waitFor(() -> !panel.packets.isEmpty());
        assertEquals('F', panel.packets.get(0)[0]);
        draw.findViewById(R.id.tv_complete).performClick();
        assertTrue(draw.isFinishing());
        List<Packet> frames = (List<Packet>) shadowOf(draw).getResultIntent().getSerializableExtra("drawingDataHoderList");
        assertEquals(1, frames.size());
    }
}
