/*
 * Covers four rules directly. AppUtils.getDisplayWidth counts characters by type, and UnitProtocol
 * lays out the text message as a 12-byte header, 20-byte packets and a short remainder, with the
 * move codes at fixed offsets. UnitCount maps option codes to names and back, and TextInfoStore
 * hands out ids and tracks checked rows.
 */
package com.zenvevia.fashow.protocols;

import android.content.Context;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.ui.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Display widths, the text message's layout, the option codes and the text store's ids. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void displayWidthCountsByAsciiType() {
        // Under type 0, A counts 1 and 中 counts 2, for 3; type 2 makes the same string 4. Under
        // type 3, 'é' and a newline total 2, and null gives 0.
        assertEquals(3, AppUtils.getDisplayWidth("A中", 0));
        assertEquals(4, AppUtils.getDisplayWidth("A中", 2));
        assertEquals(2, AppUtils.getDisplayWidth("é\n", 3));
        assertEquals(0, AppUtils.getDisplayWidth(null, 0));
    }

    @Test
    public void messageHeaderPacketsAndMoveCodes() {
        // Three bands of 16 bytes, 48 data bytes in all.
        byte[][] data = new byte[3][16]; // 48 data bytes
        UnitProtocol protocol = new UnitProtocol();
        protocol.setMove(UnitCount.special_type114, UnitCount.special_type2232);
        byte[][] packets = protocol.getDataProtocol("AB", data, 7, 2, 3, 1, 1, 0);
        // The length field counts the 48 data bytes plus 79 and 2 more, 129 in total.
        int total = 48 + 79 + 2;
        assertEquals(12, packets[0].length);
        assertEquals('L', packets[0][0]);
        // The length sits at bytes 4 and 5, high byte first.
        assertEquals(total, ((packets[0][4] & 0xFF) << 8) | (packets[0][5] & 0xFF));
        // then 20-byte packets and the rest: 117 bytes after the header give 5 x 20 + 17
        assertEquals(1 + 6, packets.length);
        assertEquals(20, packets[5].length);
        assertEquals(17, packets[6].length);
        // bytes 69 and 70 of the message (packet 3, offsets 17 and 18) carry the move codes
        assertEquals(6, packets[3][17]);
        assertEquals(3, packets[3][18]);
        protocol.setMove(0, 0);
        packets = protocol.getDataProtocol("AB", data, 7, 2, 3, 1, 1, 0);
        // With both moves set to 0, the same offsets hold 2 and 0.
        assertEquals(2, packets[3][17]);
        assertEquals(0, packets[3][18]);
        // No data bands give null rather than a header-only message.
        assertNull(protocol.getDataProtocol("AB", new byte[0][], 7, 2, 3, 1, 1, 0));
    }

    @Test
    public void optionNamesAndCodesBothWays() {
        Context context = RuntimeEnvironment.getApplication();
        int[] codes = {UnitCount.language1, UnitCount.language9, UnitCount.special_type111, UnitCount.special_type116,
                UnitCount.special_type2220, UnitCount.special_type2224, UnitCount.special_type2231, UnitCount.special_type2232};
        for (int code : codes) {
            // Each code maps to its name and back to the same code.
            assertEquals(code, UnitCount.getDaoIndex(context, UnitCount.getDaoString(context, code)));
        }
        assertEquals(context.getString(R.string.special_type2231), UnitCount.getDaoString(context, 2231));
        // An unknown name or null maps to 0; an unknown code maps to an empty string.
        assertEquals(0, UnitCount.getDaoIndex(context, "no such option"));
        assertEquals(0, UnitCount.getDaoIndex(context, null));
        assertEquals("", UnitCount.getDaoString(context, 12345));
    }

    @Test
    public void nextIdIsAfterTheLargestAndOnlyCheckedRowsAreChecked() {
        TextInfoStore store = TextInfoStore.getInstance(RuntimeEnvironment.getApplication());
        // An empty store hands out id 0.
        assertEquals(0, store.getNextId());
        Host.storeText("A", true);
        Host.storeText("B", false);
        Host.storeText("C", true);
        // The three rows take ids 0, 1 and 2. Deleting 1 leaves 2 as the largest, so the next id
        // is 3, not a reuse of the gap.
        store.deleteTextInfo(1);
        assertEquals(3, store.getNextId());
        assertEquals(2, store.getCheckedTextInfos().size());
        // Checked rows come back in id order, so C follows A.
        assertEquals("C", store.getCheckedTextInfos().get(1).getText());
        // After this update only one checked row remains.
        store.updateChecked(0, 2);
        assertEquals(1, store.getCheckedTextInfos().size());
        store.clearAllChecked();
        // clearAllChecked unchecks every row, leaving none for a send.
        assertEquals(0, store.getCheckedTextInfos().size());
    }
}
