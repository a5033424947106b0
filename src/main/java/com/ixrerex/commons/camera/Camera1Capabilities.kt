/*
 * Reports the capabilities of a legacy android.hardware.Camera by reading its Parameters on every
 * property access. The camera comes from the supplied lambda on each read. When it is null, the
 * flash, lock, exposure and white balance queries report false or an empty array. Exceptions
 * thrown while reading parameters are logged and give the same result. High-resolution support
 * comes from the other supplied lambda, and focus adjustment is always reported as false.
 */
package com.ixrerex.commons.camera

import android.hardware.Camera

import com.ixrerex.commons.log.Log

@Suppress("DEPRECATION")
internal class Camera1Capabilities(private val hasHighResolutionSupportProvider: () -> Boolean, private val camera: () -> Camera?) : CameraCapabilities {
    override val info: String
        get() = "Camera1"

    override val hasFlash: Boolean
        get() {
            camera()?.run {
                try {
                    parameters.supportedFlashModes?.run {
                        // Either torch or on mode counts as flash; a null mode list falls through
                        // to false.
                        return contains(Camera.Parameters.FLASH_MODE_TORCH) || contains(Camera.Parameters.FLASH_MODE_ON)
                    }
                } catch (ex: Exception) {
                    Log.printStackTrace(ex)
                }
            }
            return false
        }

    override val hasMultipleCameras: Boolean
        get() = Camera.getNumberOfCameras() > 1

    override val hasExposureAndWhiteBalanceLock: Boolean
        get() {
            camera()?.run {
                try {
                    return parameters.run { isAutoExposureLockSupported && isAutoWhiteBalanceLockSupported }

                } catch (ex: Exception) {
                    Log.printStackTrace(ex)
                }
            }
            return false
        }

    override val canAdjustFocus: Boolean
        get() = false

    override val canAdjustExposure: Boolean
        get() {
            camera()?.run {
                try {
                    // Exposure counts as adjustable when the compensation range is anything other
                    // than zero to zero.
                    return parameters.run { minExposureCompensation != 0 || maxExposureCompensation != 0 }

                } catch (ex: Exception) {
                    Log.printStackTrace(ex)
                }
            }
            return false
        }
    override val canAdjustWhiteBalance: Boolean
        get() = availableWhiteBalanceModes.isEmpty().not()

    override val availableWhiteBalanceModes: Array<String>
        get() = mutableListOf<String>().apply {
            camera()?.run {
                try {
                    // Auto is dropped, so a camera that offers only auto gives an empty array and
                    // canAdjustWhiteBalance is false.
                    val modes = parameters.supportedWhiteBalance.filterNot { it == Camera.Parameters.WHITE_BALANCE_AUTO }
                    addAll(modes)
                } catch (ex: Exception) {
                    Log.printStackTrace(ex)
                }
            }
        }.toTypedArray()

    override val hasHighResolutionSupport: Boolean
        get() = hasHighResolutionSupportProvider()

    override fun toString() = defaultToString()
}
