package com.ixrerex.core.processor.alignment

import android.graphics.Rect
import com.ixrerex.core.data.document.CornerPoints
import com.ixrerex.core.processor.CornerPointImageProcessorInterface

/**
 * Alignment feedback images to show \ announce to user when aligning the document
 *
 */
internal interface AlignmentProcessorInterface : CornerPointImageProcessorInterface {

    /**
     * Compare current location with info available
     *
     * @return the alignment state
     */
    fun checkDocumentPosition(
        config: AlignmentConfig,
        corners: CornerPoints,
        extractionArea: Rect,
        isPortrait: Boolean
    ): AlignmentProcessorState {
        val pointsStatus =
            corners.compareCornersRelativeToPreview(
                isPortrait,
                extractionArea,
                config.horizontalMargin,
                config.verticalMargin
            )

        // Only -1 and 1 give movement feedback. A result of 0 or any other value counts as Valid.
        return when (pointsStatus) {
            -1 -> AlignmentProcessorState.MoveCloser
            1 -> AlignmentProcessorState.TooClose
            else -> AlignmentProcessorState.Valid
        }
    }
}
