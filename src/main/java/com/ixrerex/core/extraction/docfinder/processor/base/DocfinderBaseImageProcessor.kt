/*
 * Decides frame by frame whether a detected document is placed well enough to photograph. Each
 * call returns an alignment hint, a hold-still countdown or a request to take the picture, and the
 * call after that request returns Finished. Every branch stores its result in currentState, which
 * the next call reads. The last frame's corners are kept to measure how far the document moved,
 * and any failed check clears the hold-still timer so the countdown starts over.
 */
package com.ixrerex.core.extraction.docfinder.processor.base

import android.graphics.Bitmap
import android.graphics.Rect
import com.ixrerex.commons.camera.Frame
import com.ixrerex.core.data.document.CornerPoints
import com.ixrerex.core.processor.ProcessorImage
import com.ixrerex.core.processor.ProcessorState
import com.ixrerex.core.processor.SingleImageProcessorBase
import com.ixrerex.core.processor.alignment.AlignmentConfig
import com.ixrerex.core.processor.alignment.AlignmentProcessorInterface
import com.ixrerex.core.processor.alignment.AlignmentProcessorState
import com.ixrerex.core.processor.base.BaseProcessorConfig

internal class DocfinderBaseImageProcessor(config: BaseProcessorConfig, private val alignmentConfig: AlignmentConfig) :
    SingleImageProcessorBase<BaseProcessorConfig, ProcessorImage.BaseImage>(config), AlignmentProcessorInterface {

    /**
     * Corners seen on the previous call; replaced by an empty CornerPoints whenever the current
     * corners are invalid.
     */
    private var previousCorners = CornerPoints()

    override val uhdImageRequired = true

    override fun process(
        bitmap: Bitmap,
        extractionArea: Rect,
        metadata: Frame.Metadata,
        corners: CornerPoints
    ): ProcessorState {
        // A TakePicture returned on the previous call means the capture was already requested, so
        // this call ends the processor.
        if (currentState is ProcessorState.TakePicture) {
            return ProcessorState.Finished().apply { currentState = this }
        }

        return if (!corners.isValid()) {
            previousCorners = CornerPoints()
            resetHoldStillTimestamp()
            AlignmentProcessorState.CenterId.apply { currentState = this }
        } else {
            // Position is checked first; only a Valid result goes on to the shape and movement
            // checks below.
            val documentPositionState = checkDocumentPosition(alignmentConfig, corners, extractionArea, metadata.isPortrait)

            if (documentPositionState is AlignmentProcessorState.Valid) {
                when {
                    // A document that is in place but skewed, unevenly sided or off-horizontal
                    // gets a straighten hint rather than a position hint.
                    !corners.checkEdgeLength() ||
                            !corners.checkInsideAngles() ||
                            !corners.checkHorizontal() ->
                    {
                        previousCorners = corners
                        resetHoldStillTimestamp()
                        AlignmentProcessorState.HoldStraight.apply { currentState = this }
                    }
                    (corners.topEdge * 0.1f) <= previousCorners.averageDistance(corners) -> {
                        previousCorners = corners
                        resetHoldStillTimestamp()
                        AlignmentProcessorState.Invalid.apply { currentState = this }

                    }
                    else -> {
                        // Only reached when the document is placed, straight and steady for this
                        // frame.
                        if (shouldHoldStill(image.holdStillTime)) {
                            ProcessorState.HoldStill(image.holdStillTime)
                        } else {
                            ProcessorState.TakePicture()
                        }.apply { currentState = this }
                    }
                }
            } else {
                previousCorners = corners
                resetHoldStillTimestamp()
                documentPositionState.apply { currentState = this }
            }
        }
    }

}
