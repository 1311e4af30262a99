/*
 * Starts PermissionsActivity under Robolectric, checks that it asked for the notification
 * permission, then feeds it a denied and a granted answer and reads the text view and the
 * finishing flag after each.
 */
package com.example.swsdumper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private static final String[] NOTIFICATIONS = {"android.permission.POST_NOTIFICATIONS"};

    @Test
    public void showsADenialAndClosesOnceGranted() {
        // setup() runs the activity through create, start and resume, so the permission request is
        // already on record when the shadow is read.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertArrayEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        TextView view = activity.findViewById(R.id.viewPermissions);
        // the system's answers
        activity.onRequestPermissionsResult(0, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is written as the Android build id line followed by an indented fail line, and
        // the activity does not finish.
        assertEquals("Android " + Build.ID + ":\n  fail: " + NOTIFICATIONS[0] + "\n", view.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(0, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the end of the text is checked, because the earlier fail line may still be above
        // it; a grant finishes the activity.
        assertTrue(view.getText().toString().endsWith("  granted: " + NOTIFICATIONS[0] + "\n"));
        assertTrue(activity.isFinishing());
    }
}
