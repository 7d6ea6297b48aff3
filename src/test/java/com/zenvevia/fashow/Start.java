/*
 * Launches the app's main screen under Robolectric with native rendering and saves the whole
 * window as a PNG. The steps run in a fixed order: the hosts are set, then Phone.services(), then
 * the activity is built, then the main looper is drained, and only then is the window drawn.
 */
package com.zenvevia.fashow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.bluetooth.firmware.FirmwareDownloader;
import com.zenvevia.fashow.network.HttpManager;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: starts the download servers' stand-ins and points the
 * app's settings at them, launches MainActivity as Android would, lets the main looper run, and writes a PNG of the window to target/screens/main.png. Run by the README's start
 * command (not a test: surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // the download and update servers' stand-ins, where the app's settings point
        HttpManager.downloadsHost = new DownloadServer("downloads.example").address();
        // Both static hosts are assigned before MainActivity is built, so the activity never runs
        // while they still hold their earlier values.
        FirmwareDownloader.updatesHost = new DownloadServer("updates.example").address();
        // Called before the activity is built, as every class in this suite does.
        Phone.services();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's main looper is paused, so anything the activity posted during setup()
        // waits until it is idled here; without this the screenshot could miss that work.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
        // 0, so this depends on setup() having measured and laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File screens = new File("target/screens");
        // The path is relative to the working directory. mkdirs() returns false when the folder
        // already exists; the result is ignored, so reruns overwrite main.png.
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, "main.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started MainActivity; screenshot: target/screens/main.png");
    }
}
