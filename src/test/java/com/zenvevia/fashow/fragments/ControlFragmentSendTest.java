/*
 * Checks the text send path from a stored text to the bytes a panel receives. Three texts are
 * stored, and two of them are checked. Before the service is bound, a send reports zero and the
 * connection check fails. After services start with no panel, the main button toasts the no-device
 * string. Once a stub panel connects, the same button sends one message per checked text. The
 * second message is then compared with the glyph renderer's own output for that text. Finally,
 * clearing every check makes the button toast the empty-selection string instead of sending.
 */
package com.zenvevia.fashow.fragments;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fontccmodle.natives.FontRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlFragmentSendTest {

    /**
     * Plain substring search over bytes. The window start i stops where part would run past the
     * end of message, so no index overruns. The labelled continue drops a window at its first
     * mismatch. For message {1,2,3} and part {2,3}, i=0 fails at j=0 and i=1 matches. An empty
     * part returns true at i=0.
     */
    private static boolean contains(byte[] message, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= message.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (message[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    @Test
    public void sendsEachCheckedTextAsOneMessageAndEndsOnThePanelsReport() throws Exception {
        Host.storeText("HELLO", true);
        Host.storeText("WORLD", true);
        Host.storeText("SKIP", false);
        // before the app's service is bound, a send reports none sent and the check says no
        final List<Integer> sent = new ArrayList<>();
        // The callback receives the count of texts sent. With no bound service it is called once
        // with 0, so the wait is for exactly one report.
        BluetoothHelper.getInstance().sendTextInfos(RuntimeEnvironment.getApplication(), null, sent::add);
        Host.waitFor(() -> sent.size() == 1);
        assertEquals(0, (int) sent.get(0));
        assertFalse(BluetoothHelper.getInstance().checkConnected(null));
        // Services must be started before MainActivity is built so the app can bind to them;
        // before that point, the checks above see no connection.
        Phone.services();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_main).performClick();
        // With services up but no panel connected, the main button only toasts and sends nothing.
        assertEquals(main.getString(R.string.no_connected_devices), Host.latestToast());

        final LedPanel panel = new LedPanel("DM1664-01", "00:11:22:33:44:01");
        Host.connect(panel);
        main.findViewById(R.id.iv_main).performClick();
        // Two messages are expected, one for each checked text; the unchecked SKIP never reaches
        // the panel.
        Host.waitFor(() -> panel.messages.size() == 2);
        Host.assertSentAndClosed(main);

        // each message is an LKB message holding the text as the glyph library renders it
        FontRenderer renderer = new FontRenderer(main);
        renderer.configure(16, 0, 0, 16, 64);
        ByteArrayOutputStream rendered = new ByteArrayOutputStream();
        for (byte[] band : renderer.renderText("WORLD", 1)) {
            rendered.write(band);
        }
        // Index 1 is taken as WORLD, the second checked text stored.
        byte[] message = panel.messages.get(1);
        assertEquals('L', message[0]);
        assertEquals('B', message[2]);
        // Bytes 4 and 5 carry the whole message length, high byte first. For example 0x01,0x2C
        // gives 300. The & 0xFF masks stop a byte of 0x80 or more from sign-extending into a
        // negative int.
        assertEquals(message.length, ((message[4] & 0xFF) << 8) | (message[5] & 0xFF));
        assertTrue(contains(message, rendered.toByteArray()));

        // With no checked rows left, the click toasts cheak_mull and no send starts.
        TextInfoStore.getInstance(main).clearAllChecked();
        main.findViewById(R.id.iv_main).performClick();
        assertEquals(main.getString(R.string.cheak_mull), Host.latestToast());
    }
}
