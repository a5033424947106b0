package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event

/**
 * Action request event carrying the permissions to be requested.
 */
open class PermissionsDialogEvent(val permissions: Array<String>) :
    Event("actionRequest") {
    /**
     * This is a compile-time constant, so its value is inlined into callers. Changing it requires
     * rebuilding them.
     */
    companion object {
        /**
         * Action name for the camera permissions dialog.
         */
        const val CameraPermissionDialog = "cameraPermissionDialog"
    }
}
