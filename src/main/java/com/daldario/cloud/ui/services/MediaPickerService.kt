/*
 * Lets a fragment pick a single image or video through the system visual media picker and report
 * it as an attach-file event. The launcher is registered when the service is built. pickMedia
 * turns the requested MIME type lists into a picker filter and launches it. The result callback
 * passes a non-null URI to fireAttachFileEvent.
 */
package com.daldario.cloud.ui.services

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType
import androidx.fragment.app.Fragment

import com.daldario.cloud.core.utils.EventListener

@Deprecated("Will be removed in a future release")
class MediaPickerService(
    fragment: Fragment,
    eventListenerProvider: () -> EventListener
) : AbstractAttachService(
    fragment, eventListenerProvider
), MediaPicker {
    /**
     * A null URI, as on cancel, fires no event.
     */
    private val mediaPicker: ActivityResultLauncher<PickVisualMediaRequest> = fragment.registerForActivityResult(
        PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            fireAttachFileEvent(uri)
        }
    }

    override fun pickMedia(imageTypes: Array<String>, videoTypes: Array<String>) {
        // For example, ["image/png"] with no video types gives SingleMimeType("image/png"), two
        // image types widen to ImageOnly, and two empty arrays return without launching.
        val type: VisualMediaType = when {
            imageTypes.isNotEmpty() && videoTypes.isNotEmpty() -> PickVisualMedia.ImageAndVideo
            imageTypes.isNotEmpty() -> if (imageTypes.size == 1) {
                PickVisualMedia.SingleMimeType(imageTypes[0])
            } else {
                PickVisualMedia.ImageOnly
            }

            videoTypes.isNotEmpty() -> if (videoTypes.size == 1) {
                PickVisualMedia.SingleMimeType(videoTypes[0])
            } else {
                PickVisualMedia.VideoOnly
            }

            else -> return
        }

        mediaPicker.launch(
            PickVisualMediaRequest(
                type
            )
        )
    }
}
