/*
 * Callback object that passes each downloadable file whose preview status changed to the UI
 * handler, so it can be used where a plain function is expected.
 */
package com.daldario.cloud.ui.messenger

import com.daldario.cloud.integration.messenger.attachment.DownloadableFile

internal class AttachmentPreviewStatusCallback(
    private val messengerChatUIHandler: MessengerChatUIHandler
) : (DownloadableFile) -> Unit {
    override fun invoke(file: DownloadableFile) {
        messengerChatUIHandler.onAttachmentPreviewStatusChange(file)
    }
}
