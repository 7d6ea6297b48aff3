package com.zenvevia.fashow.network;

import android.content.Context;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.bluetooth.firmware.FirmwareDownloader;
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

import static org.junit.Assert.assertEquals;

/** The firmware version check refuses a version file with an empty field. */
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
    public void aVersionFileWithAnEmptyFieldIsError3() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LedSizeConfig.setSizeFromCode(app, "DM1664-01");
        File root = Files.createTempDirectory("updates").toFile();
        File info = new File(root, "BLE_OTA/Dot-Matrix/DM1664-standard/ver_info.json");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), ("{\"name\":\"x\",\"size\":\"1\",\"version\":\"\",\"IC\":\"cc2640\",\"mode\":\"oad\","
                + "\"update_time\":\"t\",\"appurl\":\"u\",\"new_features\":[]}").getBytes());
        FirmwareDownloader.updatesHost = new DownloadServer(root.getPath()).address();
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 0}), recorder());
        Host.waitFor(() -> results.size() == 1);
        assertEquals("error 3", results.get(0));
    }
}
