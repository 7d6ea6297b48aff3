/*
 * Walks the settings tab with one stub panel connected. It checks the version label, then the
 * brightness screen, which asks the panel with BL? and sets it with BL:3. It also checks that
 * restart sends RESET and that the about entry opens a web view titled with the about string. The
 * brightness and web activities are built from the intents MainActivity started, so they receive
 * its extras.
 */
package com.zenvevia.fashow.fragments;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.activitys.SettingBrightneActivity;
import com.zenvevia.fashow.activitys.WebviewActivity;
import com.zenvevia.fashow.stubs.LedPanel;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void versionBrightnessRestartAndAbout() throws Exception {
        Phone.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LedPanel panel = new LedPanel("DM1664-01", "00:11:22:33:44:01");
        Host.connect(panel);
        main.findViewById(R.id.ly_tab_menu_setting).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The version is shown wrapped in parentheses.
        assertEquals("(V1.0)", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());

        main.findViewById(R.id.rl_brightness_adjustment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final SettingBrightneActivity brightness = Robolectric.buildActivity(SettingBrightneActivity.class, intent).setup().get();
        // The middle indicator appears only after the brightness query has been answered. Waiting
        // for it ensures BL? is the last command before it is read.
        Host.waitFor(() -> brightness.findViewById(R.id.iv_in).getVisibility() == View.VISIBLE);
        assertEquals("BL?", panel.commands.get(panel.commands.size() - 1));
        // Picking high moves the single visible indicator from middle to high and sends BL:3 as
        // the newest command.
        brightness.findViewById(R.id.rl_high).performClick();
        Host.waitFor(() -> brightness.findViewById(R.id.iv_high).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, brightness.findViewById(R.id.iv_in).getVisibility());
        assertEquals("BL:3", panel.commands.get(panel.commands.size() - 1));

        main.findViewById(R.id.rl_restart_and_self).performClick();
        // The reset goes out asynchronously, so the command list is polled rather than read at
        // once.
        Host.waitFor(() -> panel.commands.contains("RESET"));

        main.findViewById(R.id.rl_about).performClick();
        // Built from the intent MainActivity just started, so the title and page come from that
        // intent's extras.
        WebviewActivity about = Robolectric.buildActivity(WebviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.about), ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        // The web view must have loaded the fixed information page address.
        assertEquals("http://www.vendor.example/html/dl_app/c_ble/fashow/info.html",
                shadowOf((WebView) about.findViewById(R.id.webView_seting)).getLastLoadedUrl());
    }
}
