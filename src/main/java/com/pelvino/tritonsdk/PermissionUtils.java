/*
 * Checks whether the app holds every requested runtime permission, using the shared MocaImpl
 * context and mapping each Permission constant to its Android manifest name.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.pm.PackageManager;

final class PermissionUtils {
  private static final String TAG = "at";

  protected static boolean hasPermissions(Permission... permissions) {
    return checkPermissions(MocaImpl.context, permissions);
  }

  private static boolean checkPermissions(Context context, Permission... permissions) {
    // A missing context or an empty request counts as not granted, so callers get false rather
    // than an empty-set true.
    if (context == null || permissions == null || permissions.length == 0) {
      return false;
    }
    boolean allGranted = true;
    for (Permission permission : permissions) {
      allGranted = androidx.core.content.ContextCompat.checkSelfPermission(context,
          permission.permission) == PackageManager.PERMISSION_GRANTED;

      // Stops at the first denied permission; e.g. READ_CONTACTS granted but CAMERA denied yields
      // false.
      if (!allGranted) {
        break;
      }
    }
    return allGranted;
  }

  protected enum Permission {
    READ_CONTACTS(android.Manifest.permission.READ_CONTACTS),
    WRITE_EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
    RECORD_AUDIO(android.Manifest.permission.RECORD_AUDIO),
    CAMERA(android.Manifest.permission.CAMERA);

    private final String permission;

    Permission(String permission) {
      this.permission = permission;
    }
  }
}
