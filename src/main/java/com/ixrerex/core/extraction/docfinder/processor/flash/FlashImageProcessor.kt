/*
 * Runs a flash capture as a series of states across frames. It requests the flash on, takes the
 * picture once a frame reports the flash lit, then requests it off and waits for a cool-down and
 * an unlit frame before finishing. imageStarted separates the capture phase from the wind-down
 * phase, and currentState carries the last result into the next call. If the flash never lights,
 * the request is repeated up to RETRY_COUNTER times before the step is skipped.
 */
package com.ixrerex.core.extraction.docfinder.processor.flash

import android.graphics.Bitmap
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraSettings
import com.ixrerex.commons.camera.Frame
import com.ixrerex.core.data.document.CornerPoints
import com.ixrerex.core.processor.CornerPointImageProcessorInterface
import com.ixrerex.core.processor.ProcessorImage
import com.ixrerex.core.processor.ProcessorState
import com.ixrerex.core.processor.SingleImageProcessorBase
import com.ixrerex.core.processor.flash.FlashProcessorConfig
import com.ixrerex.sdk.enums.IxrerexFlashState

internal class FlashImageProcessor(config: FlashProcessorConfig) :
    SingleImageProcessorBase<FlashProcessorConfig, ProcessorImage.FlashImage>(config), CornerPointImageProcessorInterface {

    /**
     * Retries left for turning the flash on; refilled on reset and after each successful picture.
     */
    private var remainingRetries = RETRY_COUNTER

    /**
     * This processor is usable only on cameras that report a flash.
     */
    override fun checkRequirements(cameraSettings: CameraSettings): Boolean =
        cameraSettings.capabilities.hasFlash

    override fun reset() {
        super.reset()
        remainingRetries = RETRY_COUNTER
    }

    override fun process(
        bitmap: Bitmap,
        extractionArea: Rect,
        metadata: Frame.Metadata,
        corners: CornerPoints
    ): ProcessorState {
        return when {
            // Checked first so the call right after a picture turns the flash off and begins the
            // cool-down, whatever the frame metadata says.
            currentState is ProcessorState.TakePicture -> {
                // start cooldown
                startCoolDown()

                FlashProcessorState.Flash(IxrerexFlashState.OFF).apply { currentState = this }
            }
            // After the picture, keep waiting while the cool-down runs or the frame still shows
            // the flash on; the next branch finishes once both are over.
            !imageStarted && (shouldCoolDown(config.coolDownTime) || metadata.isFlashOn) -> {
                ProcessorState.Processing.apply { currentState = this }
            }
            !imageStarted && !metadata.isFlashOn -> {
                ProcessorState.Finished().apply { currentState = this }
            }
            imageStarted && shouldStart() -> {
                FlashProcessorState.Flash(IxrerexFlashState.ON).apply { currentState = this }
            }
            imageStarted && shouldTakePicture() -> {
                when {
                    metadata.isFlashOn -> {
                        // Flash is on, so the picture can be taken now
                        imageStarted = false
                        remainingRetries = RETRY_COUNTER
                        ProcessorState.TakePicture().apply { currentState = this }
                    }
                    remainingRetries > 0 -> {
                        // The flash did not turn on. Retry asking for the flash to be on
                        // by resetting the start timestamp and making sure it's sent out again.
                        remainingRetries--
                        resetStart()
                        shouldStart()
                        ProcessorState.Processing.apply { currentState = this }
                    }
                    else -> {
                        // Every retry was used without a lit frame, which means three re-requests
                        // after the first one, so the flash step is given up.
                        ProcessorState.Skip.apply { currentState = this }
                    }
                }
            }
            else -> {
                ProcessorState.Processing.apply { currentState = this }
            }
        }

    }

    companion object {
        const val RETRY_COUNTER = 3
    }
}
