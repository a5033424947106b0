/*
 * Declares what a file preview card must support: preview image, name, size, upload state and
 * progress, a dismiss callback and removal. setPreview suspends.
 */
package com.daldario.cloud.ui.views.attachment

import com.daldario.cloud.integration.messenger.attachment.UploadStatus

@Deprecated(message = "Will be removed in a future release")
interface FilePreviewCardAdapter {
    suspend fun setPreview(preview: ByteArray)
    fun setFileName(fileName: String)
    fun setFileSize(sizeInBytes: Long?)
    fun setState(state: UploadStatus)
    fun setOnDismissAction(action: () -> Unit)
    fun setProgress(progress: Int)
    fun remove()
}
