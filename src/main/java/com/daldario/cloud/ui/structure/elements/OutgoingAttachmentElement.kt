/*
 * Turns an outgoing attachment statement into a local, outgoing chat element whose type comes from
 * the file type of its first attachment.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.core.OutgoingAttachmentStatement
import com.daldario.cloud.integration.messenger.attachment.DownloadableFile
import com.daldario.cloud.integration.messenger.attachment.FileType

/**
 * The superclass call casts the statement to OutgoingAttachmentStatement, so building the element
 * with any other statement type fails with ClassCastException.
 */
@Deprecated(message = "Will be removed in a future release")
class OutgoingAttachmentElement(
        statement: ChatStatement
) : LocalChatElement(
        type = (statement as OutgoingAttachmentStatement).attachments.getFirstAttachmentFileType(),
        statement = statement
),
        AttachmentElementModel {

    companion object {
        /**
         * For example, a first file of type VIDEO gives OutgoingVideoAttachmentElement. AUDIO,
         * PDF, DOCUMENT and OTHER all give OutgoingFileAttachmentElement, and an empty list gives
         * OutgoingElement. Later files never affect the result.
         */
        fun List<DownloadableFile>.getFirstAttachmentFileType(): Int {
            if (isNotEmpty()) {
                return when (first().fileType) {
                    FileType.IMAGE -> OutgoingImageAttachmentElement
                    FileType.AUDIO -> OutgoingFileAttachmentElement
                    FileType.VIDEO -> OutgoingVideoAttachmentElement
                    FileType.PDF, FileType.DOCUMENT, FileType.OTHER -> OutgoingFileAttachmentElement
                }
            }
            return OutgoingElement
        }
    }

    override val elemType: Int
        get() = elementType()
    /**
     * Reads the list from the statement on each access instead of storing a copy.
     */
    override val attachments: List<DownloadableFile>
        get() = (this.chatStatement as OutgoingAttachmentStatement).attachments
}
