/*
 * Checks the power button on the words tab. With no panel connected, a click only shows a toast.
 * With a panel connected, each click sends SW:OFF or SW:ON in turn, and the button icon, compared
 * by the drawable resource it was made from, changes to match.
 */
package com.zenvevia.fashow.fragments;

import android.widget.ImageView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlFragmentPowerTest {

    /**
     * Compares icons by the resource id the background drawable was created from, because Drawable
     * objects cannot be compared with each other directly.
     */
    private static int icon(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_power)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void powerSwitchesThePanelAndTheIconFollowsItsReport() throws Exception {
        Phone.services();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rl_power).performClick();
        assertEquals(activity.getString(R.string.no_connected_devices), Host.latestToast());

        LedPanel panel = new LedPanel("DM1664-01", "00:11:22:33:44:01");
        Host.connect(panel);
        activity.findViewById(R.id.rl_power).performClick();
        // The icon is polled with Host.waitFor because it changes asynchronously, while the
        // command is read straight from the panel's list. The first click after connecting sends
        // SW:OFF.
        Host.waitFor(() -> icon(activity) == R.mipmap.power_off);
        assertEquals("SW:OFF", panel.commands.get(panel.commands.size() - 1));
        activity.findViewById(R.id.rl_power).performClick();
        Host.waitFor(() -> icon(activity) == R.mipmap.power_on);
        assertEquals("SW:ON", panel.commands.get(panel.commands.size() - 1));
    }
}
