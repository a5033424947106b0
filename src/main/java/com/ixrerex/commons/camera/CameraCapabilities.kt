package com.ixrerex.commons.camera

import java.util.Arrays

import ixrerex.core.CameraCapabilitiesCopy

interface CameraCapabilities {
    val info: String

    /**
     * flag to identify if camera hardware supports flash
     */
    val hasFlash: Boolean

    /**
     * flag to identify if device has multiple cameras
     */
    val hasMultipleCameras: Boolean

    /**
     * flag to identify if camera hardware supports high resolutions
     */
    val hasHighResolutionSupport: Boolean

    /**
     * flag to identify if camera hardware supports both ae and awb lock
     */
    val hasExposureAndWhiteBalanceLock: Boolean

    /**
     * flag to identify if camera hardware supports focus adjustments
     */
    val canAdjustFocus: Boolean

    /**
     * flag to identify if camera hardware supports exposure adjustments
     */
    val canAdjustExposure: Boolean
    /**
     * flag to identify if camera hardware supports white balance adjustments
     */
    val canAdjustWhiteBalance: Boolean
    /**
     * Lists the selectable white balance modes, used for display and copying.
     */
    val availableWhiteBalanceModes: Array<String>

    /**
     * Every property is read once here. The copy keeps those values even if getters that query a
     * live camera later return different ones.
     */
    fun copy(): CameraCapabilities = CameraCapabilitiesCopy(
            hasFlash,
            hasMultipleCameras,
            hasHighResolutionSupport,
            hasExposureAndWhiteBalanceLock,
            canAdjustFocus,
            canAdjustExposure,
            canAdjustWhiteBalance,
            availableWhiteBalanceModes,
            info
    )

    /**
     * Arrays.toString prints the mode names rather than the array's identity.
     */
    fun defaultToString(): String =
            this::class.java.simpleName + "(" +
                    "hasFlash=$hasFlash, " +
                    "hasMultipleCameras=$hasMultipleCameras, " +
                    "hasHighResolutionSupport=$hasHighResolutionSupport, " +
                    "hasExposureAndWhiteBalanceLock=$hasExposureAndWhiteBalanceLock, " +
                    "canAdjustFocus=$canAdjustFocus, " +
                    "canAdjustExposure=$canAdjustExposure, " +
                    "canAdjustWhiteBalance=$canAdjustWhiteBalance, " +
                    "availableWhiteBalanceModes=${Arrays.toString(availableWhiteBalanceModes)}, " +
                    "info=$info)"
}
