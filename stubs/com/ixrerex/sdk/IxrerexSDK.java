// Stand-in for the Ixrerex identity-scan SDK's entry class (a device-and-camera SDK that cannot be had): platform, permission and root checks.
package com.ixrerex.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class IxrerexSDK {

    /** The scan needs the camera. */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};

    /** Where a superuser binary or app sits on a rooted device. */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/system/app/Superuser.apk"
    };

    private IxrerexSDK() {
    }

    /** The stand-in scans on every device the app runs on. */
    public static boolean isSupportedPlatform(Context context) {
        return true;
    }

    public static boolean hasAllRequiredPermissions(Context context) {
        return getMissingPermissions(context).length == 0;
    }

    public static String[] getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public static boolean isRooted(Context context) {
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
