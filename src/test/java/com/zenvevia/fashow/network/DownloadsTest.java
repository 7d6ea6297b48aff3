/*
 * Checks FirmwareDownloader against a local file server. Each outcome goes into a shared results
 * list in order: an empty version field gives error 3, and a version check with a different
 * current version gives error 4. With the server stopped, the check gives error 1. Offline, a
 * firmware file that an earlier download stored counts as success. The same server answers the
 * song list, and MusicListLoader reports failure when the keys are missing.
 */
package com.zenvevia.fashow.network;

import android.content.Context;
import android.net.ConnectivityManager;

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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The firmware version check and the song list: what the servers answer, and no server at all. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * JUnit makes a new instance per test method, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Records onSuccess as "ok" and onError as "error" plus its code, in arrival order.
     */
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

    /** A file the server stand-in serves, at its path under root. */
    private static void write(File root, String path, String body) throws java.io.IOException {
        // The path is relative to root and mirrors the path the server is asked for; mkdirs
        // creates the folders it needs.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes());
    }

    @Test
    public void aVersionFileWithAnEmptyFieldIsError3() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LedSizeConfig.setSizeFromCode(app, "DM1664-01");
        File root = Files.createTempDirectory("updates").toFile();
        // Every key is present but version is empty, which gives error 3.
        write(root, "BLE_OTA/Dot-Matrix/DM1664-standard/ver_info.json", "{\"name\":\"x\",\"size\":\"1\",\"version\":\"\",\"IC\":\"cc2640\",\"mode\":\"oad\","
                + "\"update_time\":\"t\",\"appurl\":\"u\",\"new_features\":[]}");
        FirmwareDownloader.updatesHost = new DownloadServer(root.getPath()).address();
        // The current firmware version is passed as an int packed from four bytes.
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 0}), recorder());
        Host.waitFor(() -> results.size() == 1);
        assertEquals("error 3", results.get(0));
    }

    @Test
    public void unreadableAnswersNoAddressAndNoServerAreErrorsAndOfflineUsesTheStoredFirmware() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LedSizeConfig.setSizeFromCode(app, "DM1248-01");
        File root = Files.createTempDirectory("updates").toFile();
        // With only a name key, the first check gives error 3, as the final list shows.
        write(root, "BLE_OTA/Dot-Matrix/DM1248-standard/ver_info.json", "{\"name\":\"x\"}");
        write(root, "BLE_OTA/Dot-Matrix/music/list_mp3.json", "{}");
        DownloadServer server = new DownloadServer(root.getPath());
        FirmwareDownloader.updatesHost = server.address();
        HttpManager.downloadsHost = server.address();
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 0}), recorder());
        Host.waitFor(() -> results.size() == 1);
        // The same file with a different current version gives error 4.
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 2}), recorder());
        Host.waitFor(() -> results.size() == 2);
        // With the server stopped the request cannot connect, which gives error 1.
        server.stop();
        new FirmwareDownloader(app).checkUpdate(AppUtils.bytesToInt(new byte[]{0, 0x10, 0x10, 0}), recorder());
        Host.waitFor(() -> results.size() == 3);
        assertEquals(java.util.Arrays.asList("error 3", "error 4", "error 1"), results);
        // a song list without its keys is a failed load
        final List<String> loads = new ArrayList<>();
        // A new server on the same root, since the old one was stopped.
        server = new DownloadServer(root.getPath());
        HttpManager.downloadsHost = server.address();
        // An empty JSON object lacks the list's keys, so onFailure runs and onSuccess never does.
        MusicListLoader.loadMusicList(app, "test", new MusicListCallback() {
            @Override
            public void onSuccess(List<com.zenvevia.fashow.music.MusicTrack> music) {
                loads.add("list");
            }

            @Override
            public void onFailure() {
                loads.add("fail");
            }
        });
        Host.waitFor(() -> loads.equals(java.util.Arrays.asList("fail")));

        // offline, a firmware an earlier download stored is used
        SharedPrefsHelper.putString(app, "version", "1.10");
        Files.write(new File(app.getFilesDir(), FirmwareDownloader.firmwareFileName).toPath(), new byte[2048]);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        new FirmwareDownloader(app).checkUpdate(0, recorder());
        // Read with no wait, so offline the callback runs before checkUpdate returns.
        assertEquals("ok", results.get(3));
    }
}
