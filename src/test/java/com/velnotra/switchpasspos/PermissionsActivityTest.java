/*
 * Drives the permissions screen from the welcome screen under Robolectric. Calling check on a
 * caller starts the screen, and the test answers its request by hand with one denial. After the
 * permissions are granted, check is called a second time. The caller's started-activity queue
 * links the steps, so it is drained between the two checks.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A10: the permissions screen asks for the listed permissions and says so on denial. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    @Test
    public void asksForMissingPermissionsAndToastsOnDenial() {
        WelcomeActivity caller = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the permissions not yet granted, check starts the permissions screen from the
        // caller; that intent is read back and used to build the screen.
        PermissionsActivity.check(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);

        // The second of the three answers is a denial, and one denial is enough for the
        // permissions_required toast and for the screen to finish.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.permissions_required), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Empties the caller's queue so the assertNull below sees only what the second check
        // starts.
        while (shadowOf(caller).getNextStartedActivity() != null) {
            // drops the system permission request that was recorded as a started activity
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // With these three granted, check starts nothing.
        PermissionsActivity.check(caller);
        assertNull(shadowOf(caller).getNextStartedActivity());
    }
}
