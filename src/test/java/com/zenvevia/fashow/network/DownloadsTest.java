package com.zenvevia.fashow.network;

import android.content.Context;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.bluetooth.firmware.FirmwareDownloader;
import com.zenvevia.fashow.prefs.SharedPrefsHelper;
import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.stubs.DownloadServer;
import com.zenvevia.fashow.ui.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The firmware version check, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final List<String> results = new ArrayList<>();

    private FirmwareDownloader.UpdateCallback recorder() {
        return new FirmwareDownloader.UpdateCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onError(int errorCode) {
                results.add("error " + errorCode);
            }
        };
    }

    @Test
    public void versionInfoIsStoredAndTheImageDownloaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FirmwareDownloader.updatesHost = new DownloadServer("updates.example").address();
        LedSizeConfig.setSizeFromCode(app, "DM1664-01");
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 0}), recorder());
        Host.waitFor(() -> results.size() == 1);
        assertEquals("ok", results.get(0));
        assertEquals("1.20", SharedPrefsHelper.getString2(app, "version"));
        assertEquals("cc2640", SharedPrefsHelper.getString2(app, "IC"));
        assertEquals("Faster pattern upload", SharedPrefsHelper.getStringArray(app, "feature_list")[1]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/updates.example/BLE_OTA/Dot-Matrix/firmware/cc2640.bin").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), FirmwareDownloader.firmwareFileName).toPath()));

        // a CID the app doesn't map
        new FirmwareDownloader(app).checkUpdate(12345, recorder());
        Host.waitFor(() -> results.size() == 2);
        assertEquals("error 4", results.get(1));

        // a version file with an empty field
        File root = Files.createTempDirectory("updates").toFile();
        File info = new File(root, "BLE_OTA/Dot-Matrix/DM1664-standard/ver_info.json");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), ("{\"name\":\"x\",\"size\":\"1\",\"version\":\"\",\"IC\":\"cc2640\",\"mode\":\"oad\","
                + "\"update_time\":\"t\",\"appurl\":\"u\",\"new_features\":[]}").getBytes());
        FirmwareDownloader.updatesHost = new DownloadServer(root.getPath()).address();
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 0}), recorder());
        Host.waitFor(() -> results.size() == 3);
        assertEquals("error 3", results.get(2));
    }
}
