/*
 * Declares starting camera capture of a photo or video for given MIME types.
 */
package com.daldario.cloud.ui.services

@Deprecated("Will be removed in a future release")
interface CameraLauncher {
    fun captureImage(imageTypes: Array<String>)
    fun captureVideo(videoTypes: Array<String>)
}
