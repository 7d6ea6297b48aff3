/*
 * Checks how animation frames are stored, split and encoded, with the panel size set to 12×48
 * before each test. AnimationDao keeps an animation's frames as a comma-ended id list and hands
 * out the next frame id. PacketBatch splits a pattern into 72-byte packets and turns packets into
 * payloads. AppUtils maps a dot position to a bit in a 6×12 byte grid, and BluetoothHelper builds
 * the 20-byte FPC command from one 12-byte row.
 */
package com.zenvevia.fashow.db;

import android.content.Context;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.models.Packet;
import com.zenvevia.fashow.models.PacketBatch;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.ui.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The animation store's frame lists, a batch's packets and payloads, the dot layout, the FPC packets. */
@RunWith(RobolectricTestRunner.class)
public class PatternRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the frame sizes used below match a 12×48 panel whatever size an
     * earlier test left set.
     */
    @Before
    public void size12x48() {
        LedSizeConfig.setSizeFromCode(app, "DM1248-00");
    }

    /**
     * Returns a 72-byte frame that is all zero except its first byte, which marks the frame so it
     * can be found again after an update.
     */
    private static byte[] frame(int mark) {
        byte[] body = new byte[72];
        body[0] = (byte) mark;
        return body;
    }

    @Test
    public void framesInsertedUpdatedAddedRemovedAndDeleted() {
        AnimationDao dao = AnimationDao.getInstance(app);
        int id = Host.storeAnimation(new byte[6], frame(1), frame(2));
        PacketBatch stored = dao.findAnimation(id);
        // The two frames get ids 0 and 1, stored as "0,1,", and the next free id is then 2.
        assertEquals("0,1,", stored.getFrameIds());
        assertEquals(2, dao.nextFrameId());

        // drop frame 0, change frame 1, add a new one
        List<Packet> frames = new ArrayList<>();
        Packet kept = stored.getPackets().get(1);
        kept.setBody(frame(7));
        frames.add(kept);
        Packet added = new Packet();
        added.setIndex(dao.nextFrameId());
        added.setTotal(1);
        added.setBody(frame(3));
        frames.add(added);
        stored.setPackets(frames);
        dao.updateAnimation(stored);
        PacketBatch updated = dao.findAnimation(id);
        // After the update, the id list holds only the frames passed in: frame 0 is gone and 2 has
        // been added. The frame bodies are read back in the same order.
        assertEquals("1,2,", updated.getFrameIds());
        assertEquals(7, updated.getPackets().get(0).getBody()[0]);
        assertEquals(3, updated.getPackets().get(1).getBody()[0]);

        dao.deleteAnimation(updated);
        assertNull(dao.findAnimation(id));
        // Deleting the only animation frees its frame ids, so numbering starts again at 0.
        assertEquals(0, dao.nextFrameId());
        assertTrue(dao.listAnimations().isEmpty());
    }

    @Test
    public void batchSplitsIntoBufferSizedPacketsAndTransformsPayloads() {
        int[] pattern = new int[72 * 2 + 5];
        pattern[0] = 0x1FF; // only the low 8 bits are kept
        pattern[72] = 0x80;
        PacketBatch batch = new PacketBatch();
        batch.splitIntoPackets(pattern, 42);
        // The 149 values are split at 72 each: 72 + 72 + 5 gives three packets, and the last one
        // holds only 5 bytes. The third packet's total is 2.
        assertEquals(3, batch.getPackets().size());
        assertEquals(5, batch.getPackets().get(2).getBody().length);
        assertEquals(2, batch.getPackets().get(2).getTotal());
        assertEquals(42, batch.getPackets().get(0).getPreviewId());
        // Every packet carries the preview id 42 and has index −1, and a packet with index −1 is
        // treated as a preset.
        assertEquals(-1, batch.getPackets().get(0).getIndex());
        assertEquals((byte) 0xFF, batch.getPackets().get(0).getBody()[0]);
        // a preset's payload is its body; a drawn frame's rows are mirrored, bit-reversed, inverted
        assertArrayEquals(batch.getPackets().get(1).getBody(), batch.getPayloads(false)[1]);
        Packet drawn = new Packet();
        drawn.setIndex(5);
        drawn.setBody(frame(0x01));
        batch.setPackets(java.util.Collections.singletonList(drawn));
        byte[] payload = batch.getPayloads(false)[0];
        // The drawn frame has index 5, so its 12-byte rows are encoded. Byte 0 of the row moves to
        // position 11, and 0x01 is bit-reversed to 0x80 and then inverted to 0x7F. Every zero byte
        // becomes 0xFF.
        assertEquals((byte) ~0x80, payload[11]);
        assertEquals((byte) 0xFF, payload[0]);
        // With true, even a drawn frame's payload is its body unchanged.
        assertArrayEquals(drawn.getBody(), batch.getPayloads(true)[0]);
        batch.setPackets(new ArrayList<Packet>());
        // An empty packet list gives null, not an empty array.
        assertNull(batch.getPayloads(false));
    }

    @Test
    public void pixelsRoundTripAndFpcPackets() {
        byte[][] dots = new byte[6][12];
        AppUtils.setPixel(10, 3, dots, true);
        // Dot (10, 3) sets bit 0x80 >> (10 % 8) = 0x20 in byte dots[10 / 8][3], that is
        // dots[1][3]. With 6 column bytes of 8 bits and 12 rows, x = 48 falls outside the grid, so
        // it is ignored.
        assertEquals(0x20, dots[1][3]);
        assertTrue(AppUtils.getPixel(dots, 10, 3));
        assertFalse(AppUtils.getPixel(dots, 3, 10));
        AppUtils.setPixel(10, 3, dots, false);
        assertEquals(0, dots[1][3]);
        AppUtils.setPixel(48, 3, dots, true); // off the panel
        assertFalse(AppUtils.getPixel(dots, 48, 3));

        BluetoothHelper helper = BluetoothHelper.getInstance();
        byte[] row = new byte[12];
        row[0] = 0x01;
        byte[] packet = helper.buildCommand(row, 2);
        // The command is 20 bytes: 'F' at byte 0 and the row number at byte 3, followed by the 12
        // row bytes reversed in order at bytes 4 to 15. The bytes after those stay 0.
        assertEquals(20, packet.length);
        assertEquals('F', packet[0]);
        assertEquals(2, packet[3]);
        assertEquals((byte) ~0x80, packet[15]); // row byte 0 lands last, bit-reversed and inverted
        assertEquals((byte) 0xFF, packet[4]);
        assertEquals(0, packet[16]);
        byte[] reset = helper.buildCommand(null, 255);
        assertEquals((byte) 255, reset[3]);
        // A null row with 255 leaves the data bytes at 0 and only sets the row number byte.
        assertEquals(0, reset[4]);
    }
}
