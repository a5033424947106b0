/*
 * Turns file attachment settings into a set of enabled attachment options. It does nothing when
 * none are enabled, runs the only option directly when exactly one is, and otherwise shows a menu
 * dialog. Photo and video capture need both a camera and the camera's default MIME type among the
 * allowed types. Each chosen action goes to the chat delegate, which is looked up at call time, so
 * a null delegate turns every action into a no-op.
 */
package com.daldario.cloud.ui.services

import androidx.fragment.app.DialogFragment

import com.daldario.cloud.integration.messenger.FileAttachmentSettings
import com.daldario.cloud.ui.structure.handlers.ChatDelegate
import com.daldario.cloud.ui.structure.providers.AttachmentMenuItemType
import com.daldario.cloud.ui.structure.providers.AttachmentMenuProvider
import com.daldario.cloud.ui.structure.providers.DefaultTranslationProvider
import com.daldario.cloud.ui.structure.providers.TranslationProvider

/**
 * hasCameraAvailable defaults to false, which hides photo and video capture unless the caller opts
 * in. The default MIME types come from the camera saver's image and video configs.
 */
@Deprecated("Will be removed in a future release")
class AttachmentSelectorService(
    private val translationProvider: TranslationProvider = DefaultTranslationProvider(),
    private val attachmentMenuProvider: AttachmentMenuProvider =
        AttachmentMenuProvider(translationProvider),
    private val chatDelegateProvider: () -> ChatDelegate? = { null },
    private val hasCameraAvailable: Boolean = false,
    private val cameraDefaultImageMimeType: String = DefaultCameraFileSaver.CAMERA_IMAGE_CONFIG.mimeType,
    private val cameraDefaultVideoMimeType: String = DefaultCameraFileSaver.CAMERA_VIDEO_CONFIG.mimeType,
) : AttachmentSelector {

    override fun handleAttachmentSelectionRequest(settings: FileAttachmentSettings) {
        val options = createAttachmentOptions(settings)

        when {
            !options.hasAnyOption() -> return
            // Example: with a camera present and only the camera's default image type allowed,
            // photo and media are both on, the count is 2, and the dialog is shown instead.
            options.enabledOptionsCount == 1 -> handleSingleAttachmentOption(options)
            else -> showAttachmentSelectionDialog(options)
        }
    }

    private fun createAttachmentOptions(settings: FileAttachmentSettings): AttachmentOptions {
        val showAttachFile = settings.hasCommonFileType()
        // This is an exact string match, so any other image type alone leaves photo capture off.
        val showAttachPhoto =
            settings.imageFileTypes.contains(cameraDefaultImageMimeType) &&
                    hasCameraAvailable
        val showAttachVideo =
            settings.videoFileTypes.contains(cameraDefaultVideoMimeType) &&
                    hasCameraAvailable
        // Media picking needs no camera, so it is on whenever an image or video type is allowed.
        val showAttachMedia =
            settings.hasImageFileType() || settings.hasVideoFileType()

        return AttachmentOptions(
            settings = settings,
            showAttachFile = showAttachFile,
            showAttachPhoto = showAttachPhoto,
            showAttachVideo = showAttachVideo,
            showAttachMedia = showAttachMedia
        )
    }

    private fun handleSingleAttachmentOption(options: AttachmentOptions) {
        // This runs only when the count is 1, so exactly one flag is true and the branch order
        // does not change the outcome.
        when {
            options.showAttachMedia ->
                delegatePickMedia(
                    options.settings.imageFileTypes,
                    options.settings.videoFileTypes
                )
            options.showAttachFile ->
                delegatePickDocument(options.settings.commonFileTypes)
            options.showAttachPhoto ->
                delegateCaptureImage(options.settings.imageFileTypes)
            options.showAttachVideo ->
                delegateCaptureVideo(options.settings.videoFileTypes)
        }
    }

    // The menu lists only the enabled options, and its callback reuses the settings captured in
    // these options.
    private fun showAttachmentSelectionDialog(options: AttachmentOptions) {
        val dialog =
            attachmentMenuProvider.provideMenu(
                showAttachFile = options.showAttachFile,
                showAttachMedia = options.showAttachMedia,
                showAttachPhoto = options.showAttachPhoto,
                showAttachVideo = options.showAttachVideo,
                onSelect = { type ->
                    handleAttachmentTypeSelection(type, options.settings)
                },
            )
        delegateShowDialog(dialog)
    }

    private fun handleAttachmentTypeSelection(
        attachmentMenuItemType: AttachmentMenuItemType,
        settings: FileAttachmentSettings
    ) {
        // Any other menu item type is ignored.
        when (attachmentMenuItemType) {
            AttachmentMenuItemType.PHOTO -> delegateCaptureImage(settings.imageFileTypes)
            AttachmentMenuItemType.VIDEO -> delegateCaptureVideo(settings.videoFileTypes)
            AttachmentMenuItemType.MEDIA ->
                delegatePickMedia(settings.imageFileTypes, settings.videoFileTypes)
            AttachmentMenuItemType.FILE -> delegatePickDocument(settings.commonFileTypes)
            else -> {}
        }
    }

    // The dialog is dropped if no delegate is available.
    private fun delegateShowDialog(fragment: DialogFragment) {
        chatDelegateProvider.invoke()?.showDialog(fragment)
    }

    // Each delegate call takes arrays, so the allowed types are converted from collections here
    // and in the methods below.
    private fun delegatePickDocument(fileTypes: Collection<String>) {
        chatDelegateProvider.invoke()?.pickDocument(fileTypes = fileTypes.toTypedArray())
    }

    private fun delegatePickMedia(
        imageTypes: Collection<String>,
        videoTypes: Collection<String>
    ) {
        chatDelegateProvider.invoke()?.pickMedia(
            imageTypes = imageTypes.toTypedArray(),
            videoTypes = videoTypes.toTypedArray()
        )
    }

    private fun delegateCaptureImage(imageTypes: Collection<String>) {
        chatDelegateProvider.invoke()?.captureImageByCamera(imageTypes = imageTypes.toTypedArray())
    }

    private fun delegateCaptureVideo(videoTypes: Collection<String>) {
        chatDelegateProvider.invoke()?.captureVideoByCamera(videoTypes = videoTypes.toTypedArray())
    }

    // Holds one request's settings with its four option flags, and the count of enabled flags is
    // computed once at construction.
    private data class AttachmentOptions(
        val settings: FileAttachmentSettings,
        val showAttachFile: Boolean,
        val showAttachPhoto: Boolean,
        val showAttachVideo: Boolean,
        val showAttachMedia: Boolean
    ) {
        // Number of attachment options that are switched on
        val enabledOptionsCount: Int = listOf(showAttachPhoto, showAttachVideo, showAttachMedia, showAttachFile).count { it }
        fun hasAnyOption(): Boolean = enabledOptionsCount > 0
    }
}
