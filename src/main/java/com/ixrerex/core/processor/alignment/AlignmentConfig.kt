package com.ixrerex.core.processor.alignment

/**
 * Configuration for the alignment check
 *
 * @param horizontalMargin   horizontal margin to the edges of the document inside the cutout area
 * @param verticalMargin     vertical margin to the edges of the document inside the cutout area
 */
internal data class AlignmentConfig(
    val horizontalMargin: Float = 0.0f,
    val verticalMargin: Float = 0.0f
)
