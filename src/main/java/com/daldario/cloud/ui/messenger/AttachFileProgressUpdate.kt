/*
 * Writes the captured progress value into the current attachment's upload progress, and does
 * nothing when there is no attachment.
 */
package com.daldario.cloud.ui.messenger

internal class AttachFileProgressUpdate(
    private val messengerChatUIHandler: MessengerChatUIHandler,
    private val progress: Float
) {
    operator fun invoke() {
        messengerChatUIHandler.fileAttachment?.uploadProgress?.value = progress
    }
}
