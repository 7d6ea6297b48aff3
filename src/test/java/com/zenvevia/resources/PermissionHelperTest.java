/*
 * Robolectric test of the permission requests MainActivity makes from its music tab. The first
 * asks for WRITE_EXTERNAL_STORAGE with code 8. A denial shows one toast naming the setting, and a
 * grant leads straight to a request with code 0 for RECORD_AUDIO. Results are fed in by calling
 * onRequestPermissionsResult directly, since Robolectric records requests but does not answer
 * them.
 */
package com.zenvevia.resources;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The music tab's permission chain: request 8, then 0; each answer handled once. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void denialExplainsAndGrantGoesOnWithTheNextRequest() {
        Phone.services();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.ly_tab_menu_music).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_setting, activity.getString(R.string.permission_white_external_hint)),
                ShadowToast.getTextOfLatestToast());
        // Exactly one toast shows that the denial result was handled once.
        assertEquals(1, ShadowToast.shownToastCount()); // the hint shows once

        // asked again from another tab, where the words tab is gone: the answer goes on
        activity.findViewById(R.id.ly_tab_menu_pattern).performClick();
        // Drain the main looper so the tab switch has finished before the music tab is clicked
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ly_tab_menu_music).performClick();
        activity.onRequestPermissionsResult(8, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant for code 8 triggers the next request, so the last recorded request is now code
        // 0 for RECORD_AUDIO.
        request = shadow.getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }
}
