/*
 * Checks a server for new firmware for the connected chip and fetches the image into the app's
 * files directory. checkUpdate picks a version-info address from the chip id and the LED size set
 * in LedSizeConfig, reads that JSON on a background thread and hands it to handleVersionInfo.
 * handleVersionInfo stores the fields through SharedPrefsHelper, moves the previous set to
 * "old"-prefixed keys when the version changes, and then starts downloadFile on another thread.
 * onError codes: 0 offline with no usable copy, 1 request failure, 2 download failure, 3 unusable
 * version info, 4 no address.
 */
package com.zenvevia.fashow.bluetooth.firmware;

import android.content.Context;

import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.prefs.SharedPrefsHelper;
import com.zenvevia.fashow.ui.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareDownloader {
    /**
     * Name of the image file in the files directory. Both the offline check and handleVersionInfo
     * build their paths from it, and the previous image is kept as "old" followed by this name.
     */
    public static String firmwareFileName = "Shoes_Firmware";
    /** The update server's address (version info by CID); a test or the start may point it elsewhere. */
    public static String updatesHost = "https://updates.example";
    /**
     * Number of bytes downloadFile reads and writes per pass.
     */
    private static int bufferSize = 8096;
    private String filePath = "";
    private Context context;

    public FirmwareDownloader(Context context) {
        this.context = context;
    }

    /**
     * Except on the offline path, calls arrive on worker threads, so a caller that touches views
     * must post back to the UI thread.
     */
    public interface UpdateCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    //= = = = = = = = = = = = = = =  通过芯片 id返回 对应US地址 = = = = = = = = =
    private String getFirmwareUrl(int id, UpdateCallback callback) {
        // Each array becomes a chip id through AppUtils.bytesToInt and is compared with the id
        // from checkUpdate. For a known chip, the address also depends on
        // LedSizeConfig.getCurrentSize(), so the same chip gets different files for different
        // panel sizes.
        byte[] dm12x48Standard = {0, 0x10, 0x10, 3};
        byte[] dm12x48PP = {0, 0x10, 0x10, 0};
        String usUrl = "";
        byte[] dmPost = {00, 0x10, 0x10, 2};
        byte[] dm12x48MEN = {00,0x10,0x10,0x05};
        byte[] dmNew = {0x01,0x10,0x10,0x00};
        if (id == AppUtils.bytesToInt(dmPost)) {
            //DM16X64，
            if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X64)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1664-standard/client-a/ver_info.json";
            }
        } else if (id == AppUtils.bytesToInt(dm12x48Standard)) {
            //DM16X64，
            if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X64)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1664-standard/client-b/ver_info.json";
            }

        } else if (id == AppUtils.bytesToInt(dm12x48PP)) {

            // For example, with this chip a 16x64 size gives the DM1664 file and 12x48 gives the
            // DM1248 one. Any other size leaves the address empty.
            if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X64)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1664-standard/ver_info.json";
            } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1248-standard/ver_info.json";
            }

        }else if(id == AppUtils.bytesToInt(dm12x48MEN)){
            if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X64)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1664-standard/client-c/ver_info.json";
            } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_16X32)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1632-standard/client-c/ver_info.json";
            } else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_32X32)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM3232-standard/client-c/ver_info.json";

            }else if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1248-standard/client-c/ver_info.json";

            }
        }else if(id == AppUtils.bytesToInt(dmNew)){
            if (LedSizeConfig.getCurrentSize().equals(LedSizeConfig.SIZE_12X48)) {
                usUrl = updatesHost + "/BLE_OTA/Dot-Matrix/DM1248-standard-4953/ver_info.json";
            }
        }
        // an unknown chip id, or a known one with no address for this LED size
        if (usUrl.equals("")) {
            // The empty string is still returned. new URL("") in checkUpdate then throws
            // MalformedURLException, which is only printed, so the caller hears just this code 4.
            callback.onError(4);
        }
        return usUrl;
    }


    public void checkUpdate(final int type, final UpdateCallback callback) {
        if (!AppUtils.isNetworkConnected(context)) {
            // With no network, an earlier stored version plus an image larger than 1024 bytes
            // counts as success, so the cached image is used. A smaller or missing file reports 0.
            if (!SharedPrefsHelper.getString(context, "version").equals("")) {
                File file = new File(context.getFilesDir() + "/" + firmwareFileName);
                if (file.isFile() && file.length() > 1024) {
                    callback.onSuccess();
                    return;
                }
            }

            callback.onError(0);
            return;
        }

        // The request runs off the calling thread because Android forbids network work on the main
        // thread. From here on, callbacks arrive on this worker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // type is the chip id, which getFirmwareUrl maps to an address.
                    URL url = new URL(getFirmwareUrl(type, callback));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting and reading each give up after 5 s. A timeout lands in the catch
                    // below as error 1.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        // handleVersionInfo runs on this thread, so an exception it lets through
                        // is caught below and reported as 1. One example is NumberFormatException
                        // from a version that is not a number.
                        handleVersionInfo(response.toString(), firmwareFileName, callback);
                    } else {
                        callback.onError(1);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    callback.onError(1);
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    public void downloadFile(final String url, final String fileName, final UpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                byte data[] = new byte[bufferSize];
                int count;
                try {
                    // The address is the appurl from the version info. A failure anywhere from
                    // connecting to writing reports 2.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.connect();
                    InputStream input = new BufferedInputStream(connection.getInputStream());

                    // FileOutputStream truncates an existing file of this name, so a new download
                    // replaces the old image.
                    filePath = context.getFilesDir() + "/" + fileName;
                    File file = new File(filePath);
                    if (!file.exists()) {
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        file.createNewFile();
                    }
                    FileOutputStream output = new FileOutputStream(filePath);
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    // The name is recorded under the key fileName only after every byte has been
                    // written.
                    SharedPrefsHelper.putString(context, "fileName", fileName);
                    callback.onSuccess();
                    output.close();
                    input.close();
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    callback.onError(2);
                    e.printStackTrace();
                } catch (Exception e) {
                    callback.onError(2);
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns File.renameTo's result. handleVersionInfo ignores it, so when no image exists yet,
     * no old copy is made.
     */
    public boolean renameFile(String oldfilepath, String newfilepath) {
        File oldfile = new File(oldfilepath);
        File newfile = new File(newfilepath);
        return oldfile.renameTo(newfile);//把文件重命名为newName
    }

    /**
     * Checks the version JSON, updates the stored fields and starts the download. Every branch
     * ends in downloadFile, so the image is fetched again even when the version is unchanged.
     */
    private void handleVersionInfo(String response, String fileName, UpdateCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            String name = jsonObject.getString("name");
            String size = jsonObject.getString("size");
            String version = jsonObject.getString("version");
            String IC = jsonObject.getString("IC");
            String mode = jsonObject.getString("mode");
            String update_time = jsonObject.getString("update_time");
            String appUrl = jsonObject.getString("appurl");
            // size is read but never checked. Any other field that is empty reports 3 before
            // anything is stored, and a missing key throws JSONException, which also reports 3.
            if (name.equals("") || version.equals("") || IC.equals("") || mode.equals("") || update_time.equals("") || appUrl.equals("")) {
                callback.onError(3);
                return;
            }

            // No stored version means this is the first check, so the fields are stored without a
            // backup.
            if (SharedPrefsHelper.getString(context, "version").equals("")) {
                SharedPrefsHelper.putString(context, "name", name);
                SharedPrefsHelper.putString(context, "size", size);
                SharedPrefsHelper.putString(context, "version", version);
                SharedPrefsHelper.putString(context, "IC", IC);
                SharedPrefsHelper.putString(context, "mode", mode);
                SharedPrefsHelper.putString(context, "update_time", update_time);
                SharedPrefsHelper.putString(context, "appurl", appUrl);

                // Items that are not objects or lack "feature" become empty strings, so the list
                // keeps the array's length. An empty array leaves the previous feature_list in
                // place. A missing new_features throws after the fields above are stored and
                // reports 3.
                JSONArray jsonArray = jsonObject.getJSONArray("new_features");
                String[] list = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        list[i] = object.getString("feature");
                    } catch (Exception e) {
                        list[i] = "";
                    }
                }
                if (list.length > 0) {
                    SharedPrefsHelper.putStringArray(context, "feature_list", list);
                }
            } else if (Float.parseFloat(SharedPrefsHelper.getString(context, "version")) != Float.parseFloat(version)) {
                SharedPrefsHelper.putString(context, "oldname", SharedPrefsHelper.getString(context, "name"));
                SharedPrefsHelper.putString(context, "oldsize", SharedPrefsHelper.getString(context, "size"));
                SharedPrefsHelper.putString(context, "oldversion", SharedPrefsHelper.getString(context, "version"));
                SharedPrefsHelper.putString(context, "oldIC", SharedPrefsHelper.getString(context, "IC"));
                SharedPrefsHelper.putString(context, "oldmode", SharedPrefsHelper.getString(context, "mode"));
                SharedPrefsHelper.putString(context, "oldupdate_time", SharedPrefsHelper.getString(context, "update_time"));
                SharedPrefsHelper.putString(context, "oldappurl", SharedPrefsHelper.getString(context, "appurl"));
                SharedPrefsHelper.putStringArray(context, "oldfeature_list", SharedPrefsHelper.getStringArray(context, "feature_list"));
                // The rename must happen before downloadFile, which writes to the original name.
                renameFile(context.getFilesDir() + "/" + fileName, context.getFilesDir() + "/old" + fileName);

                SharedPrefsHelper.putString(context, "name", name);
                SharedPrefsHelper.putString(context, "size", size);
                SharedPrefsHelper.putString(context, "version", version);
                SharedPrefsHelper.putString(context, "IC", IC);
                SharedPrefsHelper.putString(context, "mode", mode);
                SharedPrefsHelper.putString(context, "update_time", update_time);
                SharedPrefsHelper.putString(context, "appurl", appUrl);

                JSONArray jsonArray = jsonObject.getJSONArray("new_features");
                String[] list = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        list[i] = object.getString("feature");
                    } catch (Exception e) {
                        list[i] = "";
                    }
                }
                if (list.length > 0) {
                    SharedPrefsHelper.putStringArray(context, "feature_list", list);
                }
            } else {
                // The version is unchanged, so the received fields are stored as they came and the
                // image is downloaded again.
                SharedPrefsHelper.putString(context, "name", name);
                SharedPrefsHelper.putString(context, "size", size);
                SharedPrefsHelper.putString(context, "version", version);
                SharedPrefsHelper.putString(context, "IC", IC);
                SharedPrefsHelper.putString(context, "mode", mode);
                SharedPrefsHelper.putString(context, "update_time", update_time);
                SharedPrefsHelper.putString(context, "appurl", appUrl);

                JSONArray jsonArray = jsonObject.getJSONArray("new_features");
                String[] list = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        list[i] = object.getString("feature");
                    } catch (Exception e) {
                        list[i] = "";
                    }
                }
                if (list.length > 0) {
                    SharedPrefsHelper.putStringArray(context, "feature_list", list);
                }
            }

            downloadFile(appUrl, fileName, callback);
        } catch (JSONException e) {
            callback.onError(3);
            e.printStackTrace();
        }
    }
}
