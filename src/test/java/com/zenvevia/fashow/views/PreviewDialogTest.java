/*
 * Robolectric tests for the LED text preview and some small dialogs. litDots types a text into
 * AddActivity, clicks rl_preview, reads the PreviewLed's private dot bitmap and size by
 * reflection, and counts the lit dots. It dismisses the dialog each time, so the next call's
 * getLatestDialog finds its own dialog. The first test compares the counts for one and two
 * letters. The second opens views with empty inputs, then checks that a cancellable loading dialog
 * is still showing after a back press and a click on rl_cancel. Phone.services() runs before any
 * activity is built.
 */
package com.zenvevia.fashow.views;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.AddActivity;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.network.HttpManager;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.stubs.Phone;
import com.zenvevia.fashow.ui.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewDialogTest {

    /** Counts the dots the preview lights for a text typed in AddActivity. */
    private static int litDots(AddActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_text)).setText(text);
        activity.findViewById(R.id.rl_preview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        PreviewLed led = dialog.findViewById(R.id.previewLed);
        // The field names data, widthsize and height are read by string, so renaming them in
        // PreviewLed breaks this helper when it runs, not when it compiles.
        byte[][] dots = ReflectionHelpers.getField(led, "data");
        int width = ReflectionHelpers.getField(led, "widthsize");
        int height = ReflectionHelpers.getField(led, "height");
        // Each display-width unit counts as 8 dot columns, so the bitmap must be exactly that many
        // columns wide for the typed text.
        assertEquals(AppUtils.getDisplayWidth(text, 0) * 8, width);
        int lit = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                lit += AppUtils.getPixel(dots, x, y) ? 1 : 0;
            }
        }
        dialog.dismiss();
        return lit;
    }

    @Test
    public void previewShowsTheTypedTextAsLitDots() throws Exception {
        // Network requests go to a local DownloadServer serving stubs/data/downloads.example
        // instead of a remote host.
        HttpManager.downloadsHost = new DownloadServer("downloads.example").address();
        Phone.services();
        Robolectric.buildActivity(MainActivity.class).setup();
        AddActivity activity = Robolectric.buildActivity(AddActivity.class).setup().get();
        int one = litDots(activity, "I");
        int two = litDots(activity, "HI");
        assertTrue(one > 0);
        assertTrue(two > one);
        // Half of a 16-by-16 block, 128 dots, caps the count, so a preview that lights everything
        // fails.
        assertTrue("text, not a lit block", two < 16 * 16 / 2);
    }

    @Test
    public void emptyInputsOpenAndBackOnALoadingDialogAsksFirst() {
        Phone.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // nothing rendered: the preview opens blank; a picker with no items opens
        new PreviewDialog(main, "", 1, 16, 0).show();
        new AddTextPopupWindow(main, new java.util.ArrayList<String>(), "", new android.widget.TextView(main));
        // back on a loading dialog that may be cancelled asks first; keeping waiting keeps it
        RoundProcessDialog loading = new RoundProcessDialog(main);
        loading.showDialog(10000, R.string.sending, R.string.send_chao, true);
        // Drain the main looper so anything showDialog posted has run before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Down and then up, as a real key press arrives; Dialog acts on back on the up event.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();
        assertTrue(loading.isShowing());
    }
}
