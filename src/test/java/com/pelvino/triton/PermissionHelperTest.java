/*
 * Checks that a call placed while RECORD_AUDIO is denied is held back until the permission result
 * arrives: placeCall returns false and asks for the permission, a denied result leaves no active
 * call, and a later granted result for the same request places the call.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * A call placed without the microphone permission waits for it (PermissionHelper keeps the number),
 * stays unplaced when the user denies it, and is placed once the user grants it.
 */
public class PermissionHelperTest extends AppTestBase {

    @Test
    public void aCallWaitsForTheMicrophoneAndIsPlacedOnceGranted() {
        signIn();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);

        // Returns false here because the permission is missing; the request it raises is what the
        // rest of the test answers.
        assertFalse(CallHelper.placeCall(BOB, false, false, ""));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(2010, asked.requestCode);

        main.onRequestPermissionsResult(2010, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(500);
        assertTrue(AppController.getInstance().getActiveCallIds().isEmpty());

        // Granting in the shadow as well keeps any later permission check by the app consistent
        // with the granted result sent below.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(2010, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the call to Bob", () -> AppController.getInstance().getActiveCallIds().size() == 1);
    }
}
