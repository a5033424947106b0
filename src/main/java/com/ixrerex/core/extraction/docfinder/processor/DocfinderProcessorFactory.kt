/*
 * Chooses the image processor for a configuration by checking the configuration's runtime type.
 * The base and tilted processors also receive the factory's one alignment config.
 */
package com.ixrerex.core.extraction.docfinder.processor

import com.ixrerex.core.extraction.docfinder.processor.base.DocfinderBaseImageProcessor
import com.ixrerex.core.extraction.docfinder.processor.flash.FlashImageProcessor
import com.ixrerex.core.extraction.docfinder.processor.tilted.TiltedImageProcessor
import com.ixrerex.core.processor.ImageProcessorConfig
import com.ixrerex.core.processor.ImageProcessorFactoryInterface
import com.ixrerex.core.processor.ImageProcessorInterface
import com.ixrerex.core.processor.alignment.AlignmentConfig
import com.ixrerex.core.processor.base.BaseProcessorConfig
import com.ixrerex.core.processor.challenge.CameraChallengeImageProcessor
import com.ixrerex.core.processor.challenge.CameraChallengeProcessorConfig
import com.ixrerex.core.processor.flash.FlashProcessorConfig
import com.ixrerex.core.processor.tilted.TiltedProcessorConfig

/**
 * The single alignmentConfig instance is shared by every base and tilted processor this factory
 * builds, so their position checks use the same settings.
 */
internal class DocfinderProcessorFactory(private val alignmentConfig: AlignmentConfig = AlignmentConfig()) :
    ImageProcessorFactoryInterface {

    override fun createImageProcessor(imageProcessorConfig: ImageProcessorConfig<*>): ImageProcessorInterface? {
        // Any config of a type not listed here yields null, so callers must handle having no
        // processor.
        return when (imageProcessorConfig) {
            is BaseProcessorConfig -> DocfinderBaseImageProcessor(imageProcessorConfig, alignmentConfig)
            is FlashProcessorConfig -> FlashImageProcessor(imageProcessorConfig)
            is TiltedProcessorConfig -> TiltedImageProcessor(imageProcessorConfig, alignmentConfig)
            is CameraChallengeProcessorConfig -> CameraChallengeImageProcessor(imageProcessorConfig)
            else -> null
        }
    }

}
