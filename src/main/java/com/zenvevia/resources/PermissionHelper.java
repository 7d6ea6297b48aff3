/*
 * Both requestPermission overloads read the permission name at the request code and call the
 * callback at once if it is already granted. Otherwise they store the callback in asking and start
 * the system request. handlePermissionsResult accepts only that stored callback, so the caller
 * must pass the same instance it asked with. The request code is also the index into HINTS, which
 * must keep the permissions array's order.
 */
package com.zenvevia.resources;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Asks for the permission that the permissions array holds at the request code. The results come
 * back to the caller's onRequestPermissionsResult, which hands them to handlePermissionsResult.
 */
public class PermissionHelper {

    /** The callback of the request asked last: its result is handled for it alone. */
    private static PermissionCallback asking;

    /**
     * Only grants reach the callback. A denial ends in a toast with no call.
     */
    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Hint texts, indexed by request code like the permissions array: 0 RECORD_AUDIO,
     * 1 ACCESS_COARSE_LOCATION, 2 CALL_PHONE, 3 CAMERA, 4 GET_ACCOUNTS, 5 ACCESS_FINE_LOCATION,
     * 6 READ_PHONE_STATE, 7 READ_EXTERNAL_STORAGE, 8 WRITE_EXTERNAL_STORAGE.
     */
    private static final int[] HINTS = {
            ResourceIds.StringIds.permission_recode_audio_hint,
            ResourceIds.StringIds.permission_access_coarse_location_hint,
            ResourceIds.StringIds.permission_call_phone_hint,
            ResourceIds.StringIds.permission_camera_hint,
            ResourceIds.StringIds.permission_get_accounts_hint,
            ResourceIds.StringIds.permission_access_fine_location_hint,
            ResourceIds.StringIds.permission_read_phone_hint,
            ResourceIds.StringIds.permission_read_external_hint,
            ResourceIds.StringIds.permission_white_external_hint
    };

    public static void requestPermission(Activity activity, int requestCode, PermissionCallback callback) {
        // A code outside the array throws ArrayIndexOutOfBoundsException here, before any request
        // is made.
        String permission = activity.getResources().getStringArray(ResourceIds.PermissionIds.permissions)[requestCode];
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // When the permission is already granted, the callback runs at once on this thread and
            // asking is left unchanged.
            callback.onPermissionGranted(requestCode);
        } else {
            // Each request replaces the stored callback, so only the newest request's result gets
            // past handlePermissionsResult.
            asking = callback;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void requestPermission(Fragment fragment, int requestCode, PermissionCallback callback) {
        String permission = fragment.getResources().getStringArray(ResourceIds.PermissionIds.permissions)[requestCode];
        // The check uses the fragment's activity, so the fragment must be attached.
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted(requestCode);
        } else {
            asking = callback;
            // Because the request goes through the fragment, the result arrives in the fragment's
            // onRequestPermissionsResult, not the activity's.
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * A grant calls the callback with the code. A denial tells the user why the permission is
     * needed: with the rationale while Android will still ask, else with the way to settings.
     * Codes that are not in the permissions array, and results handed on for another callback than
     * the one that asked, are ignored.
     */
    public static void handlePermissionsResult(Activity activity, int requestCode, String[] permissions,
                                               int[] grantResults, PermissionCallback callback) {
        // The callbacks are compared by identity, so a new callback object, such as a fresh
        // lambda, does not match.
        if (callback != asking) {
            return;
        }
        String[] all = activity.getResources().getStringArray(ResourceIds.PermissionIds.permissions);
        // Android returns an empty result array when the request is interrupted; nothing is done
        // then.
        if (requestCode < 0 || requestCode >= all.length || grantResults.length == 0) {
            return;
        }
        // Only the first result counts, since each request asks for a single permission.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        String hint = activity.getString(HINTS[requestCode]);
        // The chosen text is a format string filled with the hint, for example the camera hint for
        // code 3.
        int text = ActivityCompat.shouldShowRequestPermissionRationale(activity, all[requestCode])
                ? ResourceIds.StringIds.permission_rationale : ResourceIds.StringIds.permission_setting;
        Toast.makeText(activity, activity.getString(text, hint), Toast.LENGTH_LONG).show();
    }
}
