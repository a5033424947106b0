package com.daldario.cloud.integration.messenger

import com.daldario.cloud.messenger.transport.core.FileAttachmentProfile

/**
 * A class that defines settings for file sharing in web messaging.
 *
 * @property enabled true if file attachments are globally enabled.
 * @property allowedFileTypes list of supported file types.
 * @property blockedFileTypes list of blocked file types.
 * @property maxFileSizeKB maximum allowed file size of attachment in KB.
 * @property hasWildCard true if all media types have been allowed.
 *
 * @property hasUploadFileEnabled is true if any non-media attachment sharing is enabled.
 * @property hasUploadMediaEnabled is true if any media based attachment sharing is enabled.
 * @property hasCommonFileType is true if non-media sharing attachments are enabled.
 * @property hasImageFileType is true if sharing image attachments is enabled.
 */
class FileAttachmentSettings(
    val enabled: Boolean = false,
    val allowedFileTypes: List<String> = listOf(),
    val blockedFileTypes: List<String> = listOf(),
    val maxFileSizeKB: Long = 0L,
    val hasWildCard: Boolean = false
) {
    constructor(fileAttachmentProfile: FileAttachmentProfile) : this(
        fileAttachmentProfile.enabled,
        fileAttachmentProfile.allowedFileTypes,
        fileAttachmentProfile.blockedFileTypes,
        fileAttachmentProfile.maxFileSizeKB,
        fileAttachmentProfile.hasWildCard
    )

    /**
     * The file types that are allowed with the image mime type prefix.
     */
    val imageFileTypes: Set<String>
    /**
     * The file types that are allowed with the video mime type prefix.
     */
    val videoFileTypes: Set<String>
    /**
     * The file types that are allowed but exclude image and video mime type prefixes.
     */
    val commonFileTypes: Set<String>

    /**
     * When enabled with a non-empty list, exactly one of this and hasUploadMediaEnabled is true.
     * It is media only when every allowed type is an image or video type.
     */
    fun hasUploadFileEnabled() = enabled && allowedFileTypes.isNotEmpty() && commonFileTypes.isNotEmpty()
    fun hasUploadMediaEnabled() = enabled && allowedFileTypes.isNotEmpty() && commonFileTypes.isEmpty()
    fun hasCommonFileType() = commonFileTypes.isNotEmpty()
    fun hasImageFileType() = imageFileTypes.isNotEmpty()
    fun hasVideoFileType() = videoFileTypes.isNotEmpty()

    /**
     * Sorts each allowed type into one group by prefix, ignoring case. For example, ["image/png",
     * "VIDEO/mp4", "application/pdf"] gives image {image/png}, video {VIDEO/mp4} and common
     * {application/pdf}. Duplicates collapse because the groups are sets.
     */
    init {
        val imageTypes = mutableSetOf<String>()
        val videoTypes = mutableSetOf<String>()
        val commonTypes = mutableSetOf<String>()
        allowedFileTypes.forEach {
            when {
                it.startsWith(IMAGE_MIME_TYPE_PREFIX, true) ->
                    imageTypes.add(it)
                it.startsWith(VIDEO_MIME_TYPE_PREFIX, true) ->
                    videoTypes.add(it)
                else ->
                    commonTypes.add(it)
            }
        }
        // Read-only copies, so the groups cannot change after construction.
        imageFileTypes = imageTypes.toSet()
        videoFileTypes = videoTypes.toSet()
        commonFileTypes = commonTypes.toSet()
    }

    companion object {
        private const val IMAGE_MIME_TYPE_PREFIX = "image/"
        private const val VIDEO_MIME_TYPE_PREFIX = "video/"
    }
}
