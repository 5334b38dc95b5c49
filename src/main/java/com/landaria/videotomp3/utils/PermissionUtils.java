/*
 * Static check that the app holds both external-storage permissions; the private constructor keeps
 * the class from being instantiated.
 */
package com.landaria.videotomp3.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * True when reading and writing external storage are both granted.
     */
    public static boolean hasStoragePermission(Activity activity) {
        // The && short-circuits, so the write permission is checked only once read is granted;
        // either one missing gives false.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
