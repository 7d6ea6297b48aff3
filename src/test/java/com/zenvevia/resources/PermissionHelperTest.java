package com.zenvevia.resources;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The music tab's permission chain: request 8, then 0. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void denialExplainsAndGrantGoesOnWithTheNextRequest() {
        Host.services();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.ly_tab_menu_music).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_setting, activity.getString(R.string.permission_white_external_hint)),
                ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        request = shadow.getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    @Test
    public void aPermissionAlreadyHeldIsNotAskedFor() {
        Host.services();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ly_tab_menu_music).performClick();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
