/*
 * Immutable settings handed to a camera manager: rotation source, requested size and facing,
 * flash-on-start flag and shader use.
 */
package com.ixrerex.commons.camera

import com.ixrerex.commons.utils.DeviceRotationManager
import com.ixrerex.sdk.enums.IxrerexCameraFacing

internal data class CameraManagerConfig(
        val rotationManager: DeviceRotationManager,

        val enableFlashOnStart: Boolean,

        val requestedSize: Size,

        val requestedCameraFacing: IxrerexCameraFacing,

        val shouldUseShader: Boolean
)
