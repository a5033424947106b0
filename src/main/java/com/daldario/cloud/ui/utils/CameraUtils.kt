package com.daldario.cloud.ui.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Functions concerned with providing information about camera of the platform.
 */
@Deprecated("Will be removed in a future release")
class CameraUtils {
    companion object {
        /**
         * Checks if device camera is available.
         *
         * @return true if camera on the device exists. Otherwise false.
         */
        fun isCameraAvailable(context: Context?): Boolean {
            // A null context or package manager gives false instead of throwing; any camera,
            // front, back or external, counts.
            return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ?: false
        }
    }
}
