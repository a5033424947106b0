package com.ixrerex.core.processor.base

import com.ixrerex.core.processor.ProcessorImage
import com.ixrerex.core.processor.SingleImageProcessorConfig

/**
 * Configuration class for Image Processors
 */
internal data class BaseProcessorConfig(
    override val image: ProcessorImage.BaseImage,
    override val startUpTime: Long = 0L,
    override val coolDownTime: Long = 0L
) : SingleImageProcessorConfig<ProcessorImage.BaseImage>
