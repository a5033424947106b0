/*
 * Checks a picked file's size against the limit in the messenger settings. If the file is too
 * large, it reports an attachment_validation_error event to the listener; otherwise it replaces
 * the current attachment with the new file. The supplied attachFile lambda runs afterwards in both
 * cases.
 */
package com.daldario.cloud.ui.messenger

import android.net.Uri
import android.util.Log
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.messenger.MessengerSettings
import com.daldario.cloud.ui.utils.fileSizeToString
import com.daldario.cloud.ui.utils.getFileSize

internal class HandleFileAttachAction(
    private val uri: Uri,
    private val messengerChatUIHandler: MessengerChatUIHandler,
    private val attachFile: () -> Unit
) {
    operator fun invoke() {
        // An unknown size counts as 0 bytes, which passes any non-negative limit.
        val fileSize = getFileSize(uri, messengerChatUIHandler.context) ?: 0L
        // The cast assumes the chat settings are MessengerSettings; any other type throws
        // ClassCastException.
        val fileAttachmentSizeLimitInKB =
            (messengerChatUIHandler.configurationRepository.chatSettings as MessengerSettings)
                .fileAttachment.maxFileSizeKB
        // Converts the limit from KB to bytes, for example 5120 KB becomes 5,242,880 bytes.
        val fileAttachmentSizeLimit = fileAttachmentSizeLimitInKB * 1024
        if (fileSize > fileAttachmentSizeLimit) {
            // Without a context, the message falls back to the raw KB figure, such as "5120 KB".
            val formattedFileLimit =
                messengerChatUIHandler.context?.let { context ->
                    fileSizeToString(context, fileAttachmentSizeLimit)
                } ?: "$fileAttachmentSizeLimitInKB KB"

            Log.e(messengerChatUIHandler.TAG, "Failed to select attachment")
            messengerChatUIHandler.listener?.handleEvent(
                "error",
                ErrorEvent(
                    NRError(
                        "attachment_validation_error",
                        "Reduce the attachment size to $formattedFileLimit or less"
                    )
                )
            )
        } else {
            messengerChatUIHandler.detachFile()
            messengerChatUIHandler.attachFile(uri)
        }
        attachFile()
    }
}
